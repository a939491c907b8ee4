package com.galtator.system_api_client.bean

/**
 * A reply of the helper service: code 0 is success, msg says why not, data is the payload.
 */
open class CommonResp<T>(val code: Int, val msg: String, val data: T)
