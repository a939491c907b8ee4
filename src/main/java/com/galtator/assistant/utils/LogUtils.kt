package com.galtator.assistant.utils

import android.util.Log

/**
 * Logs at info level under the fixed tag TTT.
 */
fun printLog(msg: String) {
    Log.i("TTT", msg)
}
