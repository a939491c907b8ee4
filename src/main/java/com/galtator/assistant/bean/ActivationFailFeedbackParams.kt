package com.galtator.assistant.bean

/**
 * Activation-failure report; the field names are the ones the server reads.
 */
class ActivationFailFeedbackParams {
    var rom_info: String? = null
    var user_email: String? = null
    var android_versoin: String? = null
    var error_code: String? = null
    var error_info: String? = null
    var vmos_assistant_version: String? = null
    var wifi_connected: Boolean? = null
    var developer_open: Boolean? = null
    var wireless_debugging_open: Boolean? = null
}
