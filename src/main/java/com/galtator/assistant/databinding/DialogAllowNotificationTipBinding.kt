package com.galtator.assistant.databinding

import android.view.LayoutInflater
import android.widget.*
import com.galtator.assistant.R

/**
 * View binding of layout/dialog_allow_notification_tip.xml, as the generated one: the root and one field per bound id.
 */
class DialogAllowNotificationTipBinding private constructor(val root: LinearLayout) {
    val ivClose: ImageView = root.findViewById(R.id.iv_close)
    val llGotoOpen: LinearLayout = root.findViewById(R.id.ll_goto_open)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            DialogAllowNotificationTipBinding(inflater.inflate(R.layout.dialog_allow_notification_tip, null, false) as LinearLayout)
    }
}
