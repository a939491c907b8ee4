package com.galtator.system_api_client.bean

/**
 * Pairs one motion event with an int mode, which is 0 when not given.
 */
class InjectEventData(
    var eventBean: MotionEventBean,
    var mode: Int = 0
)
