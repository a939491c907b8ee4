/*
 * Empty response payload type for stopping a VM; it has no fields.
 */
package com.galtator.system_api_client.bean.vmoshelper

class StopVmRespData constructor()
