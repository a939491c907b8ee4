package com.galtator.system_api_client.bean.vmoshelper

/**
 * vmos helper request
 *
 * @param feature
 * @param dataJson
 */
class VMOSHelperReqParams constructor(val feature: Int?, val dataJson: String?)
