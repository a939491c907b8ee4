package com.galtator.system_api_client.bean

/**
 * Holds the command result as a non-null String that can be reassigned.
 */
data class ShellCmdSenderRespData(
    var cmdResult: String
)
