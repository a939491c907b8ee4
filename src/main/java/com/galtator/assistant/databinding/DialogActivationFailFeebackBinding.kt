package com.galtator.assistant.databinding

import android.view.LayoutInflater
import android.widget.*
import com.galtator.assistant.R

/**
 * View binding of layout/dialog_activation_fail_feeback.xml, as the generated one: the root and one field per bound id.
 */
class DialogActivationFailFeebackBinding private constructor(val root: LinearLayout) {
    val ivClose: ImageView = root.findViewById(R.id.iv_close)
    val tvErrorCode: TextView = root.findViewById(R.id.tv_error_code)
    val etEmail: EditText = root.findViewById(R.id.et_email)
    val tvCommit: TextView = root.findViewById(R.id.tv_commit)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            DialogActivationFailFeebackBinding(inflater.inflate(R.layout.dialog_activation_fail_feeback, null, false) as LinearLayout)
    }
}
