/*
 * Pairs a feature code with typed data for a system info response.
 */
package com.galtator.system_api_client.bean

data class SystemInfoResp<T>(var featureCode: Int, var data: T)
