package com.galtator.assistant.utils

import android.os.Build
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.RomUtils
import com.umeng.analytics.MobclickAgent
import com.galtator.assistant.global.App

/**
 * 统计工具类
 */
object StatisticsTool {

    fun onEvent(eventId: String) {
        MobclickAgent.onEvent(App.instance.applicationContext, eventId)
    }

    fun onActivationFailEvent(errorCode: Int, errorInfo: String?) {
        val map = HashMap<String, String>()
        map["error_code"] = errorCode.toString()
        // A null errorInfo is reported as "empty".
        map["error_info"] = errorInfo ?: "empty"
        // Stays "exception" if reading the ROM info throws, so the event is still sent.
        var rom = "exception"
        try {
            rom = RomUtils.getRomInfo().name + "_" + RomUtils.getRomInfo().version
        } catch (e: Exception) {

        }
        map["rom_info"] = rom
        map["android_version"] = Build.VERSION.RELEASE
        map["wifi_connected"] = NetworkUtils.isWifiConnected().toString()
        map["developer_open"] = checkDeveloperSettingIsOpen().toString()
        map["wireless_debugging_open"] = checkWDIsOpen().toString()
        MobclickAgent.onEvent(App.instance.applicationContext, "activation_fail", map)
    }
}
