package com.galtator.system_api_client.bean.vmoshelper

/**
 * send cmd response data
 *
 */
class SendCmdRespData constructor()
