/*
 * Checks that AntiFastClickListener measures its window from the last valid click, not the last
 * click. It records which callback each onClick reaches.
 */
package com.galtator.assistant.utils

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class AntiFastClickListenerTest {
    @Test
    fun clicksInsideTheWindowOfTheLastValidClickAreInvalid() {
        val clicks = mutableListOf<String>()
        val listener = object : AntiFastClickListener() {
            override fun onValidateClick(view: View?) {
                clicks += "valid"
            }

            override fun onInvalidateClick(view: View?) {
                clicks += "invalid"
            }
        }
        listener.onClick(null)
        Thread.sleep(600)
        // Rejected at 600 ms, so the window is longer than 600 ms.
        listener.onClick(null)
        Thread.sleep(600)
        // 1200 ms after the last valid click, though only 600 ms after the rejected one.
        listener.onClick(null)
        // Comes at once after a valid click, so it is rejected again.
        listener.onClick(null)
        assertEquals(listOf("valid", "invalid", "valid", "invalid"), clicks)
    }
}
