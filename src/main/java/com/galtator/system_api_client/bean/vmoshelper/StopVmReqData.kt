package com.galtator.system_api_client.bean.vmoshelper

/**
 * stop vm request data
 *
 * @param pidList
 * @param stopShPath
 */
class StopVmReqData constructor(
        val pidList: List<String>?,
        val stopShPath: String)
