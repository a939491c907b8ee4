/*
 * Robolectric tests of the About screen's update check and download against AppServer, which
 * serves the update info and the apk. A check shows LoadingDialog until the reply arrives. It then
 * either toasts that the version is current, toasts a numbered failure, or offers
 * AppVersionUpdateDialog. That dialog's update button downloads the apk with okdownload into the
 * external cache and starts the installer with a FileProvider uri.
 */
package com.galtator.assistant.ui

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.galtator.assistant.R
import com.galtator.assistant.bean.UpdateApkInfoRespData
import com.galtator.assistant.global.App
import com.galtator.assistant.latestToastText
import com.galtator.assistant.ui.dialog.AppVersionUpdateDialog
import com.galtator.assistant.ui.dialog.LoadingDialog
import com.galtator.assistant.waitUntil
import com.galtator.device.AppServer
import com.liulishuo.okdownload.OkDownloadProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private var server: AppServer? = null

    // Android creates the manifest's providers (OkDownloadProvider hands okdownload its context)
    // before the app starts; Robolectric does not (robolectric#8461), so it is done here.
    @Before
    fun createProviders() {
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
    }

    @After
    fun stopServer() {
        server?.close()
    }

    /** Clicks "check update" on a new About screen; the loading dialog shows until the answer. */
    private fun checkUpdate(expectToast: String?) {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tv_check_update).performClick()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading is LoadingDialog && loading.isShowing)
        // Waits until the loading dialog is hidden and, when a toast is expected, until the latest
        // toast has that text.
        waitUntil { !loading.isShowing && (expectToast == null || latestToastText() == expectToast) }
    }

    @Test
    fun sameVersionIsLatest() {
        // Version 3.2.2 with code 322 yields the already-latest toast.
        server = AppServer(ByteArray(1), "3.2.2", 322, "")
        checkUpdate("当前已经是最新版本")
    }

    @Test
    fun updateWithoutDownloadUrlOrServerFails() {
        // A null apk gives failure 2; once the server is closed, the request itself fails and
        // gives failure 3.
        server = AppServer(null, "3.3.0", 330, "")
        checkUpdate("检查更新失败：2")
        server!!.close()
        server = null
        checkUpdate("检查更新失败：3")
    }

    @Test
    fun otherVersionOffersUpdateThatDownloadsAndInstalls() {
        // 200,000 bytes of a repeating pattern, so the saved file can be compared byte for byte.
        val apk = ByteArray(200_000) { (it * 31).toByte() }
        server = AppServer(apk, "3.3.0", 330, "修复若干问题")
        // The device has room for it (okdownload checks before it writes).
        ShadowStatFs.registerStats(App.instance.externalCacheDir, 1000, 1000, 1000)
        checkUpdate(null)
        waitUntil { ShadowDialog.getLatestDialog() is AppVersionUpdateDialog }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Version: 3.3.0", dialog.findViewById<TextView>(R.id.tv_update_version).text.toString())
        assertEquals("修复若干问题", dialog.findViewById<TextView>(R.id.tv_update_content).text.toString())

        val update = dialog.findViewById<TextView>(R.id.tv_update)
        val shown = mutableListOf<String>()
        // Records every text the button shows, because the final text replaces the progress steps;
        // one of the recorded texts must be the 100 percent one.
        update.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { shown += s.toString() }
        })
        update.performClick()
        // The button switches to the downloading text during the click itself.
        assertEquals("下载中...", update.text.toString())
        waitUntil(30_000) { !dialog.isShowing }
        // The dialog closes when the download ends, and the installer is started on the
        // application context.
        val install = shadowOf(App.instance).nextStartedActivity
        assertTrue(shown.toString(), "下载中...100%" in shown)
        // The version name 3.3.0 and the code 330 both appear in the saved file's name.
        val name = "vmos_assistant_3.3.0_330.apk"
        assertArrayEquals(apk, File(App.instance.externalCacheDir, name).readBytes())
        // The installer receives a content uri under the app's fileprovider authority and the
        // download path, not a file path.
        assertEquals(Uri.parse("content://com.galtator.assistant.fileprovider/download/$name"), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun failedDownloadRestoresUpdate() {
        // The dialog is opened directly with a url to a missing apk, which skips the update check.
        server = AppServer()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val url = App.instance.getString(R.string.base_url) + "apk/missing.apk"
        AppVersionUpdateDialog(activity, UpdateApkInfoRespData("3.3.0", 330, url, "")).show()
        val update = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_update)
        update.performClick()
        waitUntil(30_000) { latestToastText() == "下载失败" }
        // After the failure, the button is enabled again and shows its update text.
        assertTrue(update.isEnabled && update.text.toString() == "更新")
    }
}
