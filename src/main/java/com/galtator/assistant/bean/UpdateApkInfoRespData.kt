package com.galtator.assistant.bean

/**
 * The server's latest apk: its version, where to download it and what changed.
 */
data class UpdateApkInfoRespData(
    var versionName: String? = null,
    var versionCode: Int? = null,
    var downloadUrl: String? = null,
    var updateContent: String? = null
)
