package com.galtator.system_api_client.bean

import android.view.InputDevice

/**
 * Serializable mirror of the fields needed to rebuild an android.view.MotionEvent.
 */
data class MotionEventBean(
    var downTime: Long? = null,
    var eventTime: Long? = null,
    var action: Int? = null,
    var pointerCount: Int = 0,
    var pointerProperties: Array<PointerPropertiesBean>? = null,
    var pointerCoords: Array<PointerCoordsBean>? = null,
    var metaState: Int = 0,
    var buttonState: Int = 0,
    var xPrecision: Float = 1.0f,
    var yPrecision: Float = 1.0f,
    var deviceId: Int = 0,
    var flags: Int = 0,
    var edgeFlags: Int = 0,
    var source: Int = InputDevice.SOURCE_TOUCHSCREEN
)
