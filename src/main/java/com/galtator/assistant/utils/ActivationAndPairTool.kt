package com.galtator.assistant.utils

import android.content.Context
import com.galtator.adbshellhelperlib.AdbShellCmdTool
import com.galtator.adbshellhelperlib.utils.printlnLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 激活和配对工具类
 */

/**
 * 通过adb复制启动文件并执行启动脚本，拉起VMOS Helper服务
 */
suspend fun launchVMOSHelperService(adbPort: Int, context: Context) {
    // Runs on Dispatchers.IO so the adb shell calls do not run on the caller's thread.
    withContext(Dispatchers.IO) {
        val tag = "startVMOSHelperService"
        val tool = AdbShellCmdTool(context)
            .setPort(adbPort)
        val starter = "/data/local/tmp/vmos_starter"
        val starterShPath = "/data/local/tmp/vmos_starter_sh.sh"
        val copyStarterCmd =
            "cp ${context.applicationInfo.nativeLibraryDir}/libvmos.so $starter"
        printlnLog("$tag copyStarterCmd: $copyStarterCmd")
        tool.send(copyStarterCmd)
        val copyStarterShCmd =
            "cp ${context.applicationInfo.nativeLibraryDir}/vmos_start_sh.so $starterShPath"
        printlnLog("$tag copyStarterShCmd: $copyStarterShCmd")
        tool.send(copyStarterShCmd)
        // Waits one second after the two copies before starting the script, since the results of
        // send are not checked here.
        delay(1000)
        val startCmd =
            "sh -c $starterShPath"
        printlnLog("$tag startCmd: $startCmd")
        tool.send(startCmd)
    }
}
