/*
 * Gives dialogs the shared common_dialog style and a helper that sets the window width as a
 * fraction of the screen width, with height wrapping content. For example, 0.75 on a 1080 px
 * screen gives 810 px.
 */
package com.galtator.assistant.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.ScreenUtils
import com.galtator.assistant.R

abstract class BaseDialog(context: Context) : Dialog(context, R.style.common_dialog) {
    /**
     * 通过屏幕宽度的固定比例设置dialog宽度
     * */
    fun setWidthRatioByScreenWidth(ratio: Float) {
        val width = (ScreenUtils.getScreenWidth() * ratio).toInt()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
