/*
 * Checks what the activate and about buttons of a set-up MainActivity do. Each test sets the
 * notification state and the DEVELOPMENT_SETTINGS_ENABLED global, clicks, and reads the latest
 * dialog or the next started service or activity from the shadows. Notifications are asked for
 * before developer options, and WirelessDebugPairService is started only when both are in place.
 */
package com.galtator.assistant.ui

import android.app.NotificationManager
import android.provider.Settings
import com.galtator.assistant.R
import com.galtator.assistant.global.App
import com.galtator.assistant.service.WirelessDebugPairService
import com.galtator.assistant.ui.dialog.AllowNotificationTipDialog
import com.galtator.assistant.ui.dialog.OpenDeveloperHelperDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    // Destroyed, so that it leaves the default EventBus.
    @After
    fun tearDown() = controller.close()

    private fun activate() = activity.findViewById<android.view.View>(R.id.btn_activate).performClick()

    /**
     * Writes 1 or 0 to the global that checkDeveloperSettingIsOpen reads.
     */
    private fun setDeveloperOptions(on: Boolean) =
        Settings.Global.putInt(App.instance.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, if (on) 1 else 0)

    @Test
    fun activateAsksForNotificationsFirst() {
        // Notifications are off while developer options are on, so only the notification check can
        // block activation.
        shadowOf(App.instance.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        setDeveloperOptions(true)
        activate()
        assertTrue(ShadowDialog.getLatestDialog() is AllowNotificationTipDialog)
        // When a prerequisite dialog is shown, no service has been started.
        assertNull(shadowOf(App.instance).nextStartedService)
    }

    @Test
    fun activateAsksForDeveloperOptions() {
        // Notifications keep the shadow's default here, so it is developer options being off that
        // brings up OpenDeveloperHelperDialog.
        setDeveloperOptions(false)
        activate()
        assertTrue(ShadowDialog.getLatestDialog() is OpenDeveloperHelperDialog)
        assertNull(shadowOf(App.instance).nextStartedService)
    }

    @Test
    fun activateStartsPairingOncePerClickWindow() {
        setDeveloperOptions(true)
        activate()
        // The second click follows at once, so only one start intent should be queued.
        activate()
        val started = shadowOf(App.instance).nextStartedService
        assertEquals(WirelessDebugPairService::class.java.name, started.component?.className)
        // The action must equal the one getStartIntent builds, so the service is started through
        // that intent.
        assertEquals(WirelessDebugPairService.getStartIntent(activity).action, started.action)
        assertNull("a second click within the window is ignored", shadowOf(App.instance).nextStartedService)
    }

    @Test
    fun aboutOpensAboutScreen() {
        activity.findViewById<android.view.View>(R.id.btn_about).performClick()
        // The start is read from the activity's shadow because the button starts AboutActivity
        // from the activity.
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
