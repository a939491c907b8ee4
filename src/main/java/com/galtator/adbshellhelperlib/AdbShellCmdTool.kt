package com.galtator.adbshellhelperlib

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.galtator.adbshellhelperlib.utils.printlnLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import moe.shizuku.manager.adb.AdbClient

/**
 * 发送adb命令工具，到该工具前，确保无线配对、无线连接已成功
 * */
@Keep
@SuppressLint("CheckResult")
class AdbShellCmdTool(val context: Context) {

    private val tag: String = "AdbShellCmdTool"

    /**
     * Stays null until setPort is called; send then stops without invoking the callback.
     */
    private var adbPort: Int? = null

    /**
     * Receives (true, output, null) when output is decoded, or (false, null, error) on failure; if
     * it is never set, results are dropped.
     */
    private var callback: ((isCommandOk: Boolean, commandResult: String?, error: Throwable?) -> Unit)? =
        null

    fun setPort(port: Int): AdbShellCmdTool {
        this.adbPort = port
        return this
    }

    fun setCallback(
        callback: (
            isCommandOk: Boolean,
            commandResult: String?,
            error: Throwable?
        ) -> Unit
    ): AdbShellCmdTool {
        this.callback = callback
        return this
    }

    /**
     * A key-loading failure is reported and ends the attempt; the port is checked only after the
     * key has loaded.
     */
    fun send(cmd: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val adbKey =
                runCatching { WDPairInfoRepo.getAdbKey(context) }.onFailure {
                    it.printStackTrace()
                    printlnLog("$tag 获取adbKey失败！")
                    doCallbackOnUiThread(
                        isCommandOk = false,
                        commandResult = null,
                        error = it
                    )
                }.getOrNull() ?: return@launch

            printlnLog("$tag adbPort: $adbPort -- host: 127.0.0.1")
            // 未设置端口时不发送命令
            val port = adbPort ?: return@launch
            AdbClient(host = "127.0.0.1", port = port, key = adbKey).apply {
                runCatching {
                    connect()
                    // Each time this block runs, it decodes the bytes it is given as UTF-8 and
                    // reports success with them.
                    shellCommand(cmd) {
                        val result = String(it, Charsets.UTF_8)
                        printlnLog("$tag command result: $result")
                        doCallbackOnUiThread(isCommandOk = true, commandResult = result, error = null)
                    }
                    // An exception from connect, shellCommand or close skips the rest and is
                    // reported with isCommandOk false; the client is closed then too.
                    close()
                }.onFailure {
                    // Closing is wrapped so that an exception from close cannot replace the
                    // original error reported below.
                    runCatching { close() }
                    it.printStackTrace()
                    printlnLog("$tag 向adb发送命令失败！")
                    doCallbackOnUiThread(isCommandOk = false, commandResult = null, error = it)
                }
            }
        }
    }

    /**
     * 回调给主线程，以便开发者更好地进行UI显示
     * */
    private fun doCallbackOnUiThread(
        isCommandOk: Boolean,
        commandResult: String?,
        error: Throwable?
    ) {
        // Posting through the main looper delivers the result on the UI thread, even though the
        // work ran on an IO coroutine.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            callback?.invoke(isCommandOk, commandResult, error)
        }
    }

}
