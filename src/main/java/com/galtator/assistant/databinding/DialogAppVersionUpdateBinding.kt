package com.galtator.assistant.databinding

import android.view.LayoutInflater
import android.widget.*
import com.galtator.assistant.R

/**
 * View binding of layout/dialog_app_version_update.xml, as the generated one: the root and one field per bound id.
 */
class DialogAppVersionUpdateBinding private constructor(val root: LinearLayout) {
    val ivClose: ImageView = root.findViewById(R.id.iv_close)
    val tvUpdateVersion: TextView = root.findViewById(R.id.tv_update_version)
    val tvUpdateContent: TextView = root.findViewById(R.id.tv_update_content)
    val tvUpdate: TextView = root.findViewById(R.id.tv_update)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            DialogAppVersionUpdateBinding(inflater.inflate(R.layout.dialog_app_version_update, null, false) as LinearLayout)
    }
}
