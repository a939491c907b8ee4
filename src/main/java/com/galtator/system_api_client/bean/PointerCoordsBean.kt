package com.galtator.system_api_client.bean

/**
 * Every field defaults to null, the state PointerWrapperBean.reset returns it to.
 */
data class PointerCoordsBean(
    var packedAxis: IntArray? = null,
    var packedAxisValues: FloatArray? = null,
    var x: Float? = null,
    var y: Float? = null
)
