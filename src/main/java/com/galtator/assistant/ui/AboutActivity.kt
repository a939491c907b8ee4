/*
 * Shows the app's about screen and runs a manual update check. onCreate inflates the view binding
 * and wires the clicks in initView. The check-update click shows a loading dialog and fetches the
 * latest APK info on the IO dispatcher. It then either toasts why it stopped or switches to the
 * main thread to show the update dialog, which is created once and reused across checks. Both
 * dialogs are dismissed in onDestroy.
 */
package com.galtator.assistant.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.galtator.assistant.R
import com.galtator.assistant.bean.UpdateApkInfoRespData
import com.galtator.assistant.databinding.ActivityAboutBinding
import com.galtator.assistant.net.plain.HttpApiResult
import com.galtator.assistant.net.plain.SimpleHttpClient
import com.galtator.assistant.ui.dialog.AppVersionUpdateDialog
import com.galtator.assistant.ui.dialog.LoadingDialog
import com.galtator.assistant.utils.printLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AboutActivity : AppCompatActivity() {
    private val TAG = "AboutActivity"
    private var updateDialog: AppVersionUpdateDialog? = null
    /**
     * Built on first access; onDestroy also reads it, so it is constructed there even when no
     * update check ran.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this@AboutActivity)
    }
    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        printLog("$TAG onCreate")
        binding = ActivityAboutBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialogs' windows from outliving the activity.
        updateDialog?.dismiss()
        loadingDialog.dismiss()
    }

    private fun initView() {
        binding.includeTitle.tvTitle.text = getString(R.string.about_assistant)
        binding.tvVersionName.text = "Version 3.2.2"
        binding.includeTitle.ivBack.setOnClickListener {
            finish()
        }
        binding.tvCheckUpdate.setOnClickListener {
            reqApkUpdateInfoAndAfter()
        }
        binding.clOpenSourceLink.setOnClickListener {
            ToastUtils.showShort("暂无")
        }
        binding.tvQa1Info2ClickLook.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://blog.example/android-12-phantom-processes-%e5%88%86%e6%9e%90/")
            )
            startActivity(intent)

        }
    }


    /**
     * Each result branch dismisses the loading dialog first, and toasts 1 to 3 tell apart a null
     * body, a blank download URL and a failed request.
     */
    private fun reqApkUpdateInfoAndAfter() {
        loadingDialog.show()
        lifecycleScope.launch(Dispatchers.IO) {
            val result = SimpleHttpClient.transformResp {
                SimpleHttpClient.apiService.getUpdateApkVersionInfo()
            }
            when (result) {
                is HttpApiResult.Success -> {
                    loadingDialog.dismiss()
                    printLog("$TAG HttpApiResult.Success")
                    val data = result.data
                    if (data == null) {
                        ToastUtils.showShort("检查更新失败：1")
                        return@launch
                    }
                    if (data.downloadUrl.isNullOrBlank()) {
                        ToastUtils.showShort("检查更新失败：2")
                        return@launch
                    }
                    // The server's versionName is compared as an exact string with the version
                    // shown on screen, so "3.2.2" stops here, while "3.2.1" and "3.2.10" both go
                    // on to the update dialog.
                    if (data.versionName == "3.2.2") {
                        ToastUtils.showShort("当前已经是最新版本")
                        return@launch
                    }
                    // The dialog is attached to the activity window, so it is shown from the main
                    // dispatcher rather than from the IO coroutine.
                    withContext(Dispatchers.Main) {
                        showUpdateDialog(data)
                    }
                }

                is HttpApiResult.Failure -> {
                    loadingDialog.dismiss()
                    printLog("$TAG HttpApiResult.Failure ${result.message}")
                    ToastUtils.showShort("检查更新失败：3")
                }
            }
        }
    }

    /**
     * If the reused dialog is already visible, the new data is dropped; otherwise the latest data
     * replaces the data passed at construction before the dialog is shown.
     */
    private fun showUpdateDialog(data: UpdateApkInfoRespData) {
        if (updateDialog == null) {
            updateDialog = AppVersionUpdateDialog(this@AboutActivity, data)
        }
        if (updateDialog?.isShowing == true) {
            return
        }
        updateDialog?.data = data
        updateDialog?.show()
    }
}
