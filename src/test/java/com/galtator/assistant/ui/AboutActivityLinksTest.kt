/*
 * Robolectric tests of the About screen's title bar and links. The title shows the about string
 * and back finishes the activity; the Q&A text opens a web page through ACTION_VIEW; the
 * open-source row shows a toast instead.
 */
package com.galtator.assistant.ui

import android.content.Intent
import com.galtator.assistant.R
import com.galtator.assistant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.galtator.assistant.latestToastText

@RunWith(RobolectricTestRunner::class)
class AboutActivityLinksTest {
    /**
     * Built anew for each test, because JUnit creates a new instance of the class per test method.
     */
    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    @Test
    fun showsTitleAndBackFinishes() {
        assertEquals(activity.getString(R.string.about_assistant), activity.findViewById<android.widget.TextView>(R.id.tv_title).text)
        click(R.id.iv_back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun qaLinkOpensBrowser() {
        click(R.id.tv_qa1_info2_click_look)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://blog.example/android-12-phantom-processes-%e5%88%86%e6%9e%90/", intent.dataString)
    }

    @Test
    fun openSourceLinkToasts() {
        click(R.id.cl_open_source_link)
        waitUntil { latestToastText() == "暂无" }
    }
}
