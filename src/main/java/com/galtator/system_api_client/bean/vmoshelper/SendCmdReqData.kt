package com.galtator.system_api_client.bean.vmoshelper

/**
 * send cmd request data
 *
 * @param onRunAsNoWaitNoExit
 * @param runAsPkgName
 * @param cmdList
 */
class SendCmdReqData constructor(
        val onRunAsNoWaitNoExit: Boolean?,
        val runAsPkgName: String?,
        val cmdList: List<String>?,
        val envpList: List<String>? = null
)
