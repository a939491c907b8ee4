package com.galtator.assistant.databinding

import android.view.LayoutInflater
import android.widget.*
import com.galtator.assistant.R

/**
 * View binding of layout/dialog_loading.xml, as the generated one: the root and one field per bound id.
 */
class DialogLoadingBinding private constructor(val root: LinearLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            DialogLoadingBinding(inflater.inflate(R.layout.dialog_loading, null, false) as LinearLayout)
    }
}
