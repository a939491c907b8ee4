package com.galtator.assistant.utils

import android.content.pm.ApplicationInfo
import android.provider.Settings
import com.blankj.utilcode.util.RomUtils
import com.galtator.assistant.global.App

/**
 * 激活之前的检查
 */

/**
 * 检查无线调试是否已打开
 */
fun checkWDIsOpen(): Boolean {
    // A missing setting reads as 0, so an unset value counts as closed.
    return Settings.Global.getInt(
        App.instance.contentResolver,
        "adb_wifi_enabled",
        0
    ) == 1
}

/**
 * 检查开发者选项是否已打开
 */
fun checkDeveloperSettingIsOpen(): Boolean {
    return Settings.Global.getInt(
        App.instance.contentResolver,
        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
        0
    ) == 1
}

/**
 * 检查USB调试是否已打开
 */
fun checkUsbDebuggingIsOpen(): Boolean {
    return Settings.Global.getInt(
        App.instance.contentResolver,
        Settings.Global.ADB_ENABLED,
        0
    ) == 1
}

/**
 * 是否显示小米手机的USB安装警告提示
 */
fun shouldShowUsbInstallWarnTip(): Boolean {
    // Only Xiaomi ROMs, as RomUtils reports them, get the tip.
    return RomUtils.isXiaomi()
}

/**
 * 检查是否是debug构建
 */
fun isAppDebuggable(): Boolean {
    // Nonzero only when the manifest's debuggable flag is set.
    return 0 != (App.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
}
