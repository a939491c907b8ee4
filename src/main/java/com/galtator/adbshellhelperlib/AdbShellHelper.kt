/*
 * On Android P and later, init lifts hidden-API access restrictions; on earlier versions it does
 * nothing.
 */
package com.galtator.adbshellhelperlib

import android.os.Build
import androidx.annotation.Keep
import org.lsposed.hiddenapibypass.HiddenApiBypass

/**
 * 工具类
 * */
@Keep
object AdbShellHelper {

    /**
     * 初始化工具类，解除隐藏API的访问限制
     * */
    fun init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            HiddenApiBypass.addHiddenApiExemptions("L")
        }
    }
}
