/*
 * Offers an app update: it shows the new version's name and notes, downloads the APK into the
 * app's external cache directory, and hands the file to the system installer. The update button
 * either starts a FileDownloadTask or, once apkFile is set, installs that file directly. The
 * task's listener callbacks drive the button through setState. Any dismissal cancels a running
 * download, and a successful download dismisses the dialog before installing.
 */
package com.galtator.assistant.ui.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.ToastUtils
import com.liulishuo.okdownload.core.cause.EndCause
import com.galtator.assistant.bean.UpdateApkInfoRespData
import com.galtator.assistant.databinding.DialogAppVersionUpdateBinding
import com.galtator.assistant.global.App
import com.galtator.assistant.net.download.FileDownloadTask
import com.galtator.assistant.net.download.SimpleDownloadListener
import com.galtator.assistant.utils.printLog
import java.io.File

class AppVersionUpdateDialog(context: Context, var data: UpdateApkInfoRespData) : BaseDialog(context) {
    private val TAG = "AppVersionUpdateDialog"
    private lateinit var binding: DialogAppVersionUpdateBinding
    private var isDownloading = false
    /**
     * Built from versionName and versionCode, so name 2.1 with code 21 gives a file ending in
     * _2.1_21.apk.
     */
    private val fileName = "vmos_assistant_" + data.versionName + "_" + data.versionCode + ".apk"

    /**
     * Assigned only in onSuccess; while it is null, the update button starts a new download.
     */
    private var apkFile: File? = null

    private var downloadTask: FileDownloadTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        printLog(TAG + " onCreate")
        binding = DialogAppVersionUpdateBinding.inflate(
            LayoutInflater.from(context)
        )
        setContentView(binding.root)
        setWidthRatioByScreenWidth(0.75f)
        initViews()
        // Back presses and outside touches are ignored, so the dialog closes only through the
        // close icon, a completed download, or the install click.
        setCancelable(false)
        // This also runs after the dismiss() calls in onSuccess and in the install branch, so
        // cancel is then called on a task that has already finished.
        setOnDismissListener {
            //dialog消失的时候，如果正在下载就直接cancel掉
            downloadTask?.cancel()
        }
    }

    private fun initViews() {
        binding.tvUpdateVersion.text = "Version: " + data.versionName
        binding.tvUpdateContent.text = data.updateContent
        binding.ivClose.setOnClickListener {
            dismiss()
        }
        binding.tvUpdate.setOnClickListener {
            if (apkFile == null) {
                //如果还没有下载apk，那就先下载
                downloadApkAndInstall()
            } else {
                //如果已经下载了apk，那就直接安装吧
                dismiss()
                installApk(apkFile!!)
            }
        }
    }

    /**
     * The button is disabled while downloading, so a second click cannot start another task. A
     * progress value of 42 gives a label ending in 42%, and false restores the update label.
     */
    private fun setState(
        toDownloading: Boolean, downloadProgress: Int? = null,
    ) {
        isDownloading = toDownloading
        binding.tvUpdate.isEnabled = !toDownloading
        if (toDownloading) {
            if (downloadProgress != null) {
                binding.tvUpdate.text = "下载中...$downloadProgress%"
            } else {
                binding.tvUpdate.text = "下载中..."
            }
        } else {
            binding.tvUpdate.text = "更新"
        }
    }

    private fun downloadApkAndInstall() {
        val tag = "$TAG downloadApkAndInstall"
        // If there is no external cache directory, the user gets a toast and no task is created,
        // so the button stays enabled.
        val dir = App.instance.externalCacheDir
        if (dir == null) {
            ToastUtils.showLong("没有外部储存设备，无法下载")
            return
        }

        // Set before start, so the button is already disabled before the first progress callback
        // arrives.
        setState(toDownloading = true)
        downloadTask =
            FileDownloadTask().apply {
                setListener(object : SimpleDownloadListener() {
                    override fun onFail(cause: EndCause, realCause: Exception?) {
                        printLog("$tag onFail cause: $cause -- realCause: $realCause")
                        setState(toDownloading = false)
                        ToastUtils.showShort("下载失败")
                    }

                    override fun onSuccess(file: File?) {
                        printLog("$tag onSuccess file: " + file?.absolutePath)
                        setState(toDownloading = false)
                        dismiss()
                        apkFile = file
                        if (file != null) {
                            //将下载好的apk，开始安装
                            installApk(file)
                        }
                    }

                    override fun onProgress(percentProgress: Int) {
                        printLog("$tag onProgress file: $percentProgress")
                        setState(toDownloading = true, downloadProgress = percentProgress)
                    }

                })
                setUrl(data.downloadUrl!!)
                setFileDir(dir)
                setFileName(fileName)
            }
        downloadTask!!.start()
    }

    /**
     * Opens the APK with a view intent and the package-archive MIME type. The file is passed as a
     * content URI from the app's FileProvider authority, with temporary read permission. NEW_TASK
     * lets the activity start from the dialog's context.
     */
    private fun installApk(apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        //授予读取文件的临时权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = FileProvider.getUriForFile(
            context,
            "com.galtator.assistant.fileprovider",
            apkFile
        )
        printLog("$TAG uri: $uri")
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }
}
