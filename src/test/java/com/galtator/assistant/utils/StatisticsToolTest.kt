/*
 * Checks the parameters StatisticsTool hands to MobclickAgent, read back from MobclickAgent.events
 * as pairs of event name and map. onActivationFailEvent adds the ROM, Android version and three
 * connection flags to the error code and info. onEvent with only a name sends an empty map.
 */
package com.galtator.assistant.utils

import android.os.Build
import android.provider.Settings
import com.blankj.utilcode.util.RomUtils
import com.galtator.assistant.global.App
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatisticsToolTest {
    @Test
    fun activationFailEventCarriesDeviceState() {
        // Only wireless debugging is set to 1, so its flag reads "true" while developer options
        // stay "false".
        Settings.Global.putInt(App.instance.contentResolver, "adb_wifi_enabled", 1)
        // A null error info is sent as "empty", and the code is sent as its decimal string.
        StatisticsTool.onActivationFailEvent(1, null)
        StatisticsTool.onActivationFailEvent(2, "无法连接VMOS Helper服务")
        val rom = RomUtils.getRomInfo()
        val state = mapOf(
            "rom_info" to "${rom.name}_${rom.version}", "android_version" to Build.VERSION.RELEASE,
            "wifi_connected" to "false", "developer_open" to "false", "wireless_debugging_open" to "true",
        )
        assertEquals(
            listOf(
                "activation_fail" to state + mapOf("error_code" to "1", "error_info" to "empty"),
                "activation_fail" to state + mapOf("error_code" to "2", "error_info" to "无法连接VMOS Helper服务"),
            ),
            MobclickAgent.events.takeLast(2),
        )
    }

    @Test
    fun eventReachesAnalytics() {
        StatisticsTool.onEvent("connect_wifi")
        assertEquals("connect_wifi" to emptyMap<String, String>(), MobclickAgent.events.last())
    }
}
