package com.galtator.assistant.ui

import android.widget.Button
import com.galtator.assistant.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun starts() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            assertEquals("一键激活", it.get().findViewById<Button>(R.id.btn_activate).text.toString())
        }
    }
}
