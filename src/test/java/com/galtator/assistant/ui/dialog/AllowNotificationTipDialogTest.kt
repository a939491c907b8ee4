/*
 * Checks where AllowNotificationTipDialog sends the user when ll_goto_open is clicked, reading the
 * started intent from the application's shadow. With activity checks off, as Robolectric has them
 * by default, any intent can be started. So the first test sees the app notification settings
 * intent for this package. The second test turns checks on and registers only an app details
 * activity, so the dialog has to fall back to ACTION_APPLICATION_DETAILS_SETTINGS.
 */
package com.galtator.assistant.ui.dialog

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.galtator.assistant.R
import com.galtator.assistant.global.App
import com.galtator.assistant.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AllowNotificationTipDialogTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    // Destroyed, so that it leaves the default EventBus.
    @After
    fun tearDown() = controller.close()

    private fun clickGotoOpen(): AllowNotificationTipDialog =
        AllowNotificationTipDialog(activity).apply {
            // show comes first because a dialog's findViewById finds nothing until its content has
            // been set.
            show()
            findViewById<android.view.View>(R.id.ll_goto_open).performClick()
        }

    @Test
    fun opensThisAppsNotificationSettings() {
        val dialog = clickGotoOpen()
        val intent = shadowOf(App.instance).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(App.instance.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // The dialog dismisses itself after it has started the settings screen.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun fallsBackToAppDetailsWhenNotificationSettingsAreMissing() {
        // Only the app details screen exists on this phone.
        shadowOf(App.instance).checkActivities(true)
        val details = ComponentName("com.android.settings", "AppDetails")
        shadowOf(App.instance.packageManager).apply {
            addActivityIfNotPresent(details)
            // The filter accepts the action, the package scheme and the default category, which
            // the fallback intent must carry to resolve.
            addIntentFilterForActivity(details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addDataScheme("package")
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        clickGotoOpen()
        val intent = shadowOf(App.instance).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The fallback passes the package as a package: URI in the data rather than as an extra.
        assertEquals("package:" + App.instance.packageName, intent.dataString)
    }
}
