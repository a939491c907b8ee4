package com.galtator.system_api_client.bean

/**
 * Every field except envpList must be passed explicitly, though each may be null.
 */
data class ShellCmdSenderReqParams(
    val onRunAsNoWaitNoExit: Boolean?,
    val runAsPkgName: String?,
    val cmdList: List<String>?,
    val envpList: List<String>? = null
)
