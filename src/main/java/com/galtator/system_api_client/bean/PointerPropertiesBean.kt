package com.galtator.system_api_client.bean

import android.view.MotionEvent

/**
 * The id starts as null and the tool type defaults to finger.
 */
data class PointerPropertiesBean(
    var id: Int? = null,
    var toolType: Int = MotionEvent.TOOL_TYPE_FINGER
)
