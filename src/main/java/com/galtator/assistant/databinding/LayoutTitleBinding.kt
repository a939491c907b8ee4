/*
 * Typed access to the back button and title of the shared title bar, bound onto a view that an
 * including layout has already inflated.
 */
package com.galtator.assistant.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galtator.assistant.R

/**
 * View binding of layout/layout_title.xml, included by other layouts.
 */
class LayoutTitleBinding private constructor(val root: View) {
    val ivBack: ImageView = root.findViewById(R.id.iv_back)
    val tvTitle: TextView = root.findViewById(R.id.tv_title)

    companion object {
        @JvmStatic
        fun bind(view: View) = LayoutTitleBinding(view)
    }
}
