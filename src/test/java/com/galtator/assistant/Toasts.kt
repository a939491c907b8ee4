package com.galtator.assistant

import android.widget.TextView
import org.robolectric.shadows.ShadowToast

/** utilcodex's ToastUtils shows a Toast with its own view; its text is in android.R.id.message. */
fun latestToastText(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
