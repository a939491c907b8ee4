package com.galtator.system_api_client

import android.util.Log

/**
 * Logs at debug level under the fixed tag TTT.
 */
fun logd(msg: String) {
    Log.d("TTT", msg)
}
