/*
 * Table test for three setting checks. Each entry pairs a Settings.Global name with the function
 * that reads it, and every check must report open only for the value 1.
 */
package com.galtator.assistant.utils

import android.provider.Settings
import com.galtator.assistant.global.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationPrepareCheckToolTest {
    private val checks = listOf(
        "adb_wifi_enabled" to ::checkWDIsOpen,
        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED to ::checkDeveloperSettingIsOpen,
        Settings.Global.ADB_ENABLED to ::checkUsbDebuggingIsOpen
    )

    @Test
    fun eachCheckIsOpenOnlyWhenItsSettingIsOne() {
        for ((name, check) in checks) {
            // Putting null first tests the unset state before any value is written, and it must
            // read as false.
            Settings.Global.putString(App.instance.contentResolver, name, null)
            assertEquals("$name unset", false, check())
            // 2 is included so that a check treating any non-zero value as open would fail.
            for ((value, open) in listOf(1 to true, 0 to false, 2 to false)) {
                Settings.Global.putInt(App.instance.contentResolver, name, value)
                assertEquals("$name=$value", open, check())
            }
        }
    }
}
