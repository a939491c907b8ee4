package com.galtator.system_api_client.bean.vmoshelper

/**
 * @property pid
 */
class StartVmRespData constructor(val pid: String)
