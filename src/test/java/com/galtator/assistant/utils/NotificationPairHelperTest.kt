/*
 * Follows pairing through the notification. NotificationPairHelper posts notification 1056 with
 * one action, and the test fires that action with replyResult as fill-in. It then runs
 * ReceivePairCodeInputService on the intent that was queued. Finally it waits for the action title
 * to change and for WDPairSuccessEvent on the default EventBus. The test object is itself the
 * subscriber, so it registers before start and unregisters in finally.
 */
package com.galtator.assistant.utils

import android.app.NotificationManager
import com.galtator.assistant.eventbus.WDPairSuccessEvent
import com.galtator.assistant.service.ReceivePairCodeInputService
import com.galtator.assistant.service.replyResult
import com.galtator.assistant.waitUntil
import com.galtator.device.WirelessDebugging
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPairHelperTest {
    /**
     * Volatile because the event may be delivered on another thread while waitUntil polls this
     * field.
     */
    @Volatile
    private var paired = false

    @Subscribe
    fun onPaired(event: WDPairSuccessEvent) {
        paired = true
    }

    @Test
    fun pairsWithTheCodeTypedIntoTheNotification() {
        val app = RuntimeEnvironment.getApplication()
        val helper = NotificationPairHelper(app)
        EventBus.getDefault().register(this)
        helper.start()
        val phone = WirelessDebugging("482913")
        try {
            // Re-reads the actions on each call because the notification changes as pairing goes
            // on. A missing notification gives no actions.
            fun actions() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1056)
                ?.actions.orEmpty()
            waitUntil { actions().map { it.title.toString() } == listOf("输入配对码") }
            // Under Robolectric, sending this PendingIntent only records the service start, and
            // the next step runs that start by hand.
            actions().single().actionIntent.send(app, 0, replyResult("482913"))
            // The recorded intent is given to a built service, and startCommand runs its
            // onStartCommand, since Robolectric does not run started services on its own.
            Robolectric.buildService(ReceivePairCodeInputService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            waitUntil { actions().map { it.title.toString() } == listOf("配对成功") }
            waitUntil { paired }
        } finally {
            EventBus.getDefault().unregister(this)
            helper.stop()
            phone.close()
        }
    }
}
