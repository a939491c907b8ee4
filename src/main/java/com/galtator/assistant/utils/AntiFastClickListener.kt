package com.galtator.assistant.utils

import android.view.View

/**
 * 防快速点击监听器
 *
 * @param timeInterval 间隔
 */
abstract class AntiFastClickListener(private val timeInterval: Long = 1000) :
    View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(v: View?) {
        val time = System.currentTimeMillis()
        // A click exactly timeInterval ms later is rejected; rejected clicks don't move
        // lastClickTime, so the window runs from the last accepted one.
        if (time - lastClickTime > timeInterval) {
            onValidateClick(v)
            lastClickTime = time
        } else {
            onInvalidateClick(v)
        }
    }

    /**
     * 有效点击
     *
     * @param view
     */
    abstract fun onValidateClick(view: View?)

    /**
     * 无效点击
     *
     * @param view
     */
    abstract fun onInvalidateClick(view: View?)
}
