/*
 * Follows activation through MainActivity from start to finish. afterPairing opens a
 * WirelessDebugging device with a pairing code and pairs with it through WirelessPairTool. It then
 * posts WDPairSuccessEvent to a set-up MainActivity and hands the device and activity to a check.
 * The activity saves the connect port and sends three shell commands to the device. Whether a
 * HelperServiceStub is listening decides the outcome: the fail dialog with its activation_fail
 * analytics event, or the success toast. MobclickAgent.events is only touched inside synchronized
 * on the list itself.
 */
package com.galtator.assistant.ui

import android.widget.TextView
import com.galtator.adbshellhelperlib.WDPairInfoRepo
import com.galtator.adbshellhelperlib.WirelessPairTool
import com.galtator.assistant.R
import com.galtator.assistant.eventbus.WDPairSuccessEvent
import com.galtator.assistant.latestToastText
import com.galtator.assistant.ui.dialog.ActivationFailFeedbackDialog
import com.galtator.assistant.waitUntil
import com.galtator.device.HelperServiceStub
import com.galtator.device.WirelessDebugging
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityActivationTest {
    /** Pairs with the stand-in phone, then posts the success event to a started MainActivity. */
    private fun afterPairing(check: (WirelessDebugging, MainActivity) -> Unit) {
        // Clearing the events first means the later single() sees only this run's activation_fail.
        synchronized(MobclickAgent.events) { MobclickAgent.events.clear() }
        WirelessDebugging("482913").use { phone ->
            Robolectric.buildActivity(MainActivity::class.java).setup().use { activity ->
                var paired = false
                // toPair uses the same code the device was opened with, and the callback's first
                // argument sets paired.
                WirelessPairTool(activity.get()).setCallback { ok, _, _ -> paired = ok }.toPair("482913", phone.pairingPort)
                waitUntil { paired }
                // MainActivity is driven by this event on the default EventBus, which is posted
                // only after pairing has completed.
                EventBus.getDefault().post(WDPairSuccessEvent())
                check(phone, activity.get())
            }
        }
    }

    @Test
    fun pairSuccessSavesTheConnectPortLaunchesTheHelperAndReportsItUnreachable() = afterPairing { phone, activity ->
        // No VMOS Helper service runs here, so the activation fails after the three commands.
        waitUntil(20_000) { ShadowDialog.getLatestDialog() is ActivationFailFeedbackDialog && phone.shellCommands.size == 3 }
        // The saved port must be the device's connect port, not the pairing port used above.
        assertEquals(phone.connectPort, WDPairInfoRepo.getAdbPort())
        val libs = activity.applicationInfo.nativeLibraryDir
        // The two copies are sent at once; the start script waits a second for them.
        assertEquals(
            setOf("cp $libs/libvmos.so /data/local/tmp/vmos_starter", "cp $libs/vmos_start_sh.so /data/local/tmp/vmos_starter_sh.sh"),
            phone.shellCommands.take(2).toSet()
        )
        assertEquals("sh -c /data/local/tmp/vmos_starter_sh.sh", phone.shellCommands[2])
        assertEquals("错误状态码：1", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_error_code).text.toString())
        // single fails if activation_fail was recorded zero times or more than once.
        val fail = synchronized(MobclickAgent.events) { MobclickAgent.events.single { it.first == "activation_fail" } }
        assertEquals("1", fail.second["error_code"])
    }

    @Test
    fun pairSuccessWithTheHelperRunningActivates() {
        // The helper starts before pairing so that activation finds it. It is stopped in finally
        // so a failed check does not leave it listening for later tests.
        val helper = HelperServiceStub().start()
        try {
            afterPairing { phone, _ ->
                waitUntil(20_000) { latestToastText() == "激活成功" }
                assertEquals(3, phone.shellCommands.size)
                // No dialog of any kind was shown, so the fail dialog never appeared.
                assertNull(ShadowDialog.getLatestDialog())
            }
        } finally {
            helper.stop()
        }
    }
}
