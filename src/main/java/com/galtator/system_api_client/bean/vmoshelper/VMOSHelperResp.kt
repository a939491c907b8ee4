package com.galtator.system_api_client.bean.vmoshelper

import com.galtator.system_api_client.bean.CommonResp

/**
 * VMOS HELPER响应
 *
 * @param feature
 * @param code
 * @param msg
 * @param data
 */
class VMOSHelperResp<T : Any?> constructor(val feature: Int, code: Int, msg: String, data: T) :
    CommonResp<T>(code, msg, data) {
}
