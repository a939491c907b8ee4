package com.galtator.adbshellhelperlib

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.ConnectException
import moe.shizuku.manager.adb.AdbInvalidPairingCodeException
import moe.shizuku.manager.adb.AdbKeyException
import moe.shizuku.manager.adb.AdbMdns
import moe.shizuku.manager.adb.AdbPairingClient

/**
 * 无线调试配对工具
 *
 * @param context 上下文
 * */
@Keep
@SuppressLint("CheckResult")
class WirelessPairTool(val context: Context) {

    private val wirelessPairPort: MutableLiveData<Int> = MutableLiveData()

    private val adbMdnsPair: AdbMdns by lazy {
        AdbMdns(context, "_adb-tls-pairing._tcp", wirelessPairPort)
    }

    /**
     * While this is null, every outcome of toPair is discarded.
     */
    private var callback: ((isSuccess: Boolean, successMsg: String?, error: Throwable?) -> Unit)? =
        null

    /**
     * 设置配对结果回调，回调在主线程执行。
     * */
    fun setCallback(callback: (isSuccess: Boolean, successMsg: String?, error: Throwable?) -> Unit): WirelessPairTool {
        this.callback = callback
        return this
    }

    /**
     * 进行无线调试的配对。
     * */
    fun toPair(
        pairCode: String,
        port: Int,
    ) {
        // Returns immediately; calling it several times starts separate coroutines, each with its
        // own client.
        GlobalScope.launch(Dispatchers.IO) {
            // A key-loading failure goes through the same exception mapping as a pairing failure,
            // then ends the attempt.
            val adbKey = runCatching { WDPairInfoRepo.getAdbKey(context) }.onFailure {
                it.printStackTrace()
                doCallbackFail(it)
            }.getOrNull() ?: return@launch
            val client = AdbPairingClient("127.0.0.1", port, pairCode, adbKey)

            runCatching {
                // Closed whether pairing succeeds or throws, so no attempt leaves its socket open.
                client.use { it.start() }
            }.onFailure {
                it.printStackTrace()
                doCallbackFail(it)
            }.onSuccess {
                // The boolean from start decides the message; a false result carries a null error,
                // so callers cannot rely on a Throwable whenever isSuccess is false.
                withContext(Dispatchers.Main) {
                    if (it)
                        callback?.invoke(true, "无线调试配对成功", null)
                    else
                        callback?.invoke(false, "无线调试配对失败: AdbPairingClient.start() return false", null)
                }
            }
        }
    }

    /**
     * 配对失败回调处理
     */
    private suspend fun doCallbackFail(error: Throwable) {
        withContext(Dispatchers.Main) {
            // The branches are checked in order; any exception that is not one of the three named
            // types gets the generic message.
            when (error) {
                is ConnectException -> {
                    callback?.invoke(false, "无法连接至无线调试服务", error)
                }

                is AdbInvalidPairingCodeException -> {
                    callback?.invoke(false, "配对码错误", error)
                }

                is AdbKeyException -> {
                    callback?.invoke(
                        false,
                        "无法为无线调试生成密钥，这可能是因为此设备上的 KeyStore 机制已损坏",
                        error
                    )
                }

                else -> {
                    callback?.invoke(false, "配对过程中其他未知异常错误", error)
                }
            }
        }
    }
}
