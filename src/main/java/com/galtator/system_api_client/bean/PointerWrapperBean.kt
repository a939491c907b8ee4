package com.galtator.system_api_client.bean

class PointerWrapperBean(
    val properties: PointerPropertiesBean,
    val coords: PointerCoordsBean
) {

    /**
     * Clears only the coordinates; the pointer id and tool type stay as they were.
     */
    fun reset() {
        coords.apply {
            x = null
            y = null
            packedAxis = null
            packedAxisValues = null
        }
    }
}
