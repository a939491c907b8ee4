package com.galtator.adbshellhelperlib.utils

import android.util.Log

/**
 * Logs at info level under the fixed tag TTT.
 */
fun printlnLog(msg: String) {
    Log.i("TTT", msg)
}
