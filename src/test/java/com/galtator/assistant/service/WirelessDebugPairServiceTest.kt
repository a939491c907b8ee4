/*
 * Robolectric tests that drive WirelessDebugPairService through its notification. They set the
 * developer-options and wireless-debugging global settings and the active network, start the
 * service, then read the notification with id 1: its action titles and the visibility of views in
 * its expanded layout. Codes are typed through the notification's RemoteInput action, and success
 * is seen through WDPairSuccessEvent on EventBus. Every test calls start(), because tearDown
 * destroys the service unconditionally.
 */
package com.galtator.assistant.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.galtator.assistant.R
import com.galtator.assistant.eventbus.WDPairSuccessEvent
import com.galtator.assistant.waitUntil
import com.galtator.device.WirelessDebugging
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo

/** The notification's reply, as the system fills it in with what the user typed. */
fun replyResult(code: String) = Intent().also {
    // The code is stored under the key paring_code, so the service finds it only if it reads that
    // same key.
    RemoteInput.addResultsToIntent(
        arrayOf(RemoteInput.Builder("paring_code").build()), it, Bundle().apply { putCharSequence("paring_code", code) }
    )
}

@RunWith(RobolectricTestRunner::class)
class WirelessDebugPairServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private var phone: WirelessDebugging? = null
    private lateinit var service: ServiceController<WirelessDebugPairService>
    /**
     * Written by the subscriber on the posting thread, which may not be the test thread, and read
     * inside waitUntil; Volatile makes the write visible across threads.
     */
    @Volatile
    private var paired = false

    @Subscribe
    fun onPaired(event: WDPairSuccessEvent) {
        paired = true
    }

    @Before
    fun setUp() = EventBus.getDefault().register(this)

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        service.destroy()
        phone?.close()
    }

    /**
     * developer and wirelessDebugging are written as 0 or 1; wifi chooses a connected Wi-Fi
     * network or a mobile one as the active network.
     */
    private fun prepare(developer: Int, wirelessDebugging: Int, wifi: Boolean) {
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, developer)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", wirelessDebugging)
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )
    }

    /**
     * Delivers the start intent with flags 0 and start id 1.
     */
    private fun start() {
        service = Robolectric.buildService(WirelessDebugPairService::class.java, WirelessDebugPairService.getStartIntent(app))
            .create().startCommand(0, 1)
    }

    /**
     * Returns null while no notification with id 1 is posted.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    private fun actions() = notification()?.actions.orEmpty().map { it.title.toString() }
    /**
     * Applies the expanded RemoteViews into a throwaway FrameLayout so that a view inside it can
     * be inspected; this fails if no notification is posted.
     */
    private fun view(id: Int): View = notification()!!.bigContentView.apply(app, FrameLayout(app)).findViewById(id)
    private fun shown(vararg ids: Int) = ids.all { view(it).visibility == View.VISIBLE }
    /**
     * When the tip is hidden, the safe call yields null and toString turns it into the text null,
     * which never matches a tip.
     */
    private fun tip() = (view(R.id.tv_pair_fail_tip) as TextView).takeIf { it.visibility == View.VISIBLE }?.text.toString()

    /** Types the code into the notification's "输入配对码" and lets the reply reach the service. */
    private fun typeCode(code: String) {
        // Under Robolectric, sending the PendingIntent only records a service start; the next line
        // hands that recorded intent to the service with start id 2.
        notification()!!.actions.single().actionIntent.send(app, 0, replyResult(code))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    @Test
    fun pairsWithTheCodeTypedIntoTheNotification() {
        prepare(developer = 1, wirelessDebugging = 1, wifi = true)
        start()
        phone = WirelessDebugging("482913") // the user opens "pair with code" once the notification shows
        // Waits until all four preparation items show their success icons and the only action is
        // the code-entry one.
        waitUntil {
            actions() == listOf("输入配对码") && shown(
                R.id.iv_wifi_connect_success, R.id.iv_open_developer_success, R.id.iv_open_wd_success,
                R.id.iv_open_pair_code_success
            )
        }
        typeCode("482913")
        // The action's change to the success title and the EventBus event are checked separately.
        waitUntil { actions() == listOf("配对成功") }
        waitUntil { paired }
    }

    @Test
    fun prepareItemsFollowDeveloperOptionsWirelessDebuggingAndWifi() {
        prepare(developer = 1, wirelessDebugging = 0, wifi = false)
        start()
        // Developer options on, wireless debugging and Wi-Fi off: one success icon and two
        // not-complete texts.
        waitUntil { shown(R.id.iv_open_developer_success, R.id.tv_open_wd_not_complete, R.id.tv_wifi_connect_not_complete) }
        // The user is in system settings: Android 12+ refuses to enter the foreground from the background.
        shadowOf(service.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("in background"))
        // All three settings flip while startForeground throws, and the items are still expected
        // to follow the new values.
        prepare(developer = 0, wirelessDebugging = 1, wifi = true)
        waitUntil { shown(R.id.tv_open_developer_not_complete, R.id.iv_open_wd_success, R.id.iv_wifi_connect_success) }
    }

    @Test
    fun eachRefusedCodeShowsItsTipAndCancelRemovesTheNotification() {
        start()
        // With no pairing service yet, the only action is the searching one.
        assertEquals(listOf("正在搜索配对服务"), actions())
        // Five digits fail the length check, a letter fails the digits-only check, and six valid
        // digits fail because no pairing service has been found yet.
        for ((code, tip) in listOf("12345" to "请输入6位数配对码", "12a456" to "配对码只能包含数字", "123456" to "没有检测到配对服务")) {
            // Built directly with action reply, so the PendingIntent is skipped.
            val reply = replyResult(code).setClass(app, WirelessDebugPairService::class.java).setAction("reply")
            service.withIntent(reply).startCommand(0, 2)
            assertEquals("配对失败\n$tip", tip())
        }
        phone = WirelessDebugging("482913")
        waitUntil { actions() == listOf("输入配对码") }
        // A six-digit code that the device rejects gives the wrong-code tip.
        typeCode("000000")
        waitUntil { tip() == "配对失败\n配对码错误" }
        // The cancel intent, delivered with start id 3, removes the notification.
        service.withIntent(WirelessDebugPairService.getCancelNotificationIntent(app)).startCommand(0, 3)
        assertNull(notification())
    }
}
