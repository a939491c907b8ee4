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
        // The shadow keeps what every test's App asked for in this JVM.
        RuntimeEnvironment.getApplication()
        assertEquals(setOf("L"), ShadowHiddenApiBypass.exemptions.toSet())
    }
}
