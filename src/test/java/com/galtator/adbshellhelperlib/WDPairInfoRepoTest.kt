package com.galtator.adbshellhelperlib

import com.blankj.utilcode.util.SPUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WDPairInfoRepoTest {
    @Test
    fun keepsTheKeyAndTheConnectPort() {
        val app = RuntimeEnvironment.getApplication()
        // Each call reads the key back from its store, as after a restart.
        assertArrayEquals(WDPairInfoRepo.getAdbKey(app).adbPublicKey, WDPairInfoRepo.getAdbKey(app).adbPublicKey)
        // utilcodex keeps its SPUtils (and the preferences under it) across Robolectric's tests.
        SPUtils.getInstance("wd_info").clear()
        assertEquals(-1, WDPairInfoRepo.getAdbPort())
        WDPairInfoRepo.saveAdbPort(37015)
        assertEquals(37015, WDPairInfoRepo.getAdbPort())
    }
}
