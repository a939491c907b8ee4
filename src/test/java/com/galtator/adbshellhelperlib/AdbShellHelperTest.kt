package com.galtator.adbshellhelperlib

import com.galtator.device.ShadowHiddenApiBypass
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdbShellHelperTest {
    @Test
    fun appStartExemptsEveryClassFromHiddenApiChecks() {
        RuntimeEnvironment.getApplication()
        assertEquals(listOf("L"), ShadowHiddenApiBypass.exemptions)
    }
}
