package com.galtator.system_api_client.const_

/**
 *
 * 获取栈顶Activity信息
 */
const val SYS_INFO_FEATURE_TOP_ACTIVITY = 1
