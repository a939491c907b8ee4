package com.galtator.system_api_client.bean

/**
 * 系统属性服务请求参数
 */
data class SystemInfoReqParams<T>(var featureCode: Int, var data: T)
