/*
 * Keeps the wireless-debugging state shared by both tools. Pairing and later commands each build
 * their AdbKey from the same private preferences file, so they sign with the same stored key. The
 * port is saved and read through SPUtils, under this object's lock.
 */
package com.galtator.adbshellhelperlib

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import com.blankj.utilcode.util.SPUtils
import moe.shizuku.manager.adb.AdbKey
import moe.shizuku.manager.adb.AdbKeyStore
import moe.shizuku.manager.adb.PreferenceAdbKeyStore

/**
 * 持久化无线调试的信息。
 * PS:
 *    - adbKey的保存，即持久化，放置在"adb_key"sp中，（私钥）
 *    - 无线连接所需要的端口信息，放置在"wd_info" sp中，使用"adb_port"作为key
 * */
@Keep
@SuppressLint("StaticFieldLeak")
object WDPairInfoRepo {

    private const val WD_INFO_SP_NAME = "wd_info"

    private const val ADB_PORT_KEY = "adb_port"

    /**
     * adbKey的获取函数
     * */
    fun getAdbKey(context: Context): AdbKey {
        // PS: adbKeyStore中存在私钥，一定要保护好私钥
        val adbKeyStore: AdbKeyStore = PreferenceAdbKeyStore(
            context.getSharedPreferences(
                    "adb_key",
                    Context.MODE_PRIVATE
                )
        )
        // Each call creates a new AdbKey over the same preferences store.
        return AdbKey(adbKeyStore, "vmos")
    }

    /*
    * 用synchronized关键字对端口的读写进行同步
    * */
    fun saveAdbPort(port: Int) = synchronized(this) {
        SPUtils.getInstance(WD_INFO_SP_NAME).put(ADB_PORT_KEY, port)
    }

    fun getAdbPort(): Int = synchronized(this) {
        // Returns -1 if no port has been saved yet.
        SPUtils.getInstance(WD_INFO_SP_NAME).getInt(ADB_PORT_KEY, -1)
    }
}
