package com.galtator.assistant.databinding

import android.view.LayoutInflater
import android.widget.*
import com.galtator.assistant.R

/**
 * View binding of layout/dialog_open_developer_helper.xml, as the generated one: the root and one field per bound id.
 */
class DialogOpenDeveloperHelperBinding private constructor(val root: LinearLayout) {
    val ivClose: ImageView = root.findViewById(R.id.iv_close)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            DialogOpenDeveloperHelperBinding(inflater.inflate(R.layout.dialog_open_developer_helper, null, false) as LinearLayout)
    }
}
