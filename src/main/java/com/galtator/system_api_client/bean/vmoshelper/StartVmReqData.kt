package com.galtator.system_api_client.bean.vmoshelper

/**
 * start vm request data
 *
 * @property packageName
 * @property cmdList
 * @property envpList
 */
class StartVmReqData constructor(
        val packageName: String,
        val cmdList: List<String>,
        val envpList: List<String>?
)
