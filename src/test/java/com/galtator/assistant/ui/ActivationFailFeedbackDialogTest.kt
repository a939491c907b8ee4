/*
 * Drives ActivationFailFeedbackDialog under Robolectric. showDialog opens the dialog on a set-up
 * AboutActivity with an error code and message. Each test then types an email, presses the commit
 * view and watches the toasts. The first test runs an AppServer, so the posted body can be read
 * back from its feedback list. The second test has no server, so the submit fails and the dialog
 * has to stay usable for a retry.
 */
package com.galtator.assistant.ui

import android.widget.EditText
import android.widget.TextView
import com.galtator.assistant.R
import com.galtator.assistant.latestToastText
import com.galtator.assistant.ui.dialog.ActivationFailFeedbackDialog
import com.galtator.assistant.waitUntil
import com.galtator.device.AppServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationFailFeedbackDialogTest {
    /** Shows the dialog as MainActivity does when VMOS Helper can't be reached (on another activity,
     * which unlike MainActivity leaves nothing on the EventBus). */
    private fun showDialog() = ActivationFailFeedbackDialog(
        Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    ).apply {
        // The posted body carries this code as the string "1", as the first test asserts.
        errorCode = MainActivity.HELPER_UNREACHABLE
        errorInfo = "无法连接VMOS Helper服务"
        show()
    }

    @Test
    fun submitWaitsForEmailThenSendsFeedback() {
        AppServer().use { server ->
            val dialog = showDialog()
            val commit = dialog.findViewById<TextView>(R.id.tv_commit)
            val email = dialog.findViewById<EditText>(R.id.et_email)
            // Commit stays disabled until the email field holds a whole address, and "user@" alone
            // does not enable it.
            assertFalse(commit.isEnabled)
            email.setText("user@")
            assertFalse(commit.isEnabled)
            email.setText("user@example.com")
            assertTrue(commit.isEnabled)
            commit.performClick()
            waitUntil { latestToastText() == "提交成功" }
            assertFalse(dialog.isShowing)
            // single() fails on zero bodies or on more than one, so a doubled submit would also
            // fail here.
            val sent = server.feedback.single()
            assertEquals("user@example.com", sent["user_email"].asString)
            assertEquals("1", sent["error_code"].asString)
            assertEquals("无法连接VMOS Helper服务", sent["error_info"].asString)
        }
    }

    @Test
    fun failedSubmitCanBeRetried() {
        // No AppServer runs in this test, so the POST reaches nothing and the failure toast
        // follows.
        val dialog = showDialog()
        val commit = dialog.findViewById<TextView>(R.id.tv_commit)
        dialog.findViewById<EditText>(R.id.et_email).setText("user@example.com")
        commit.performClick()
        // Commit is disabled as soon as it is clicked. It is enabled again, with its original
        // label, once the request has failed.
        assertFalse(commit.isEnabled)
        waitUntil { latestToastText() == "提交失败" }
        assertTrue(dialog.isShowing && commit.isEnabled)
        assertEquals(dialog.context.getText(R.string.commit), commit.text)
    }
}
