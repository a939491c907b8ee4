/*
 * Wraps the inflated About layout so callers reach its views through typed fields; inflate creates
 * the root with no parent, and the constructor looks each field up once, in declaration order.
 */
package com.galtator.assistant.databinding

import android.view.LayoutInflater
import android.widget.*
import com.galtator.assistant.R

/**
 * View binding of layout/activity_about.xml, as the generated one: the root and one field per bound id.
 */
class ActivityAboutBinding private constructor(val root: LinearLayout) {
    /**
     * The include's root goes to LayoutTitleBinding, which finds the back button and title inside
     * it; a missing id fails here at construction.
     */
    val includeTitle = LayoutTitleBinding.bind(root.findViewById(R.id.include_title))
    val tvVersionName: TextView = root.findViewById(R.id.tv_version_name)
    val tvCheckUpdate: TextView = root.findViewById(R.id.tv_check_update)
    val clOpenSourceLink: LinearLayout = root.findViewById(R.id.cl_open_source_link)
    val tvQa1Info2ClickLook: TextView = root.findViewById(R.id.tv_qa1_info2_click_look)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityAboutBinding(inflater.inflate(R.layout.activity_about, null, false) as LinearLayout)
    }
}
