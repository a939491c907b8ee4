/*
 * Shows a non-cancelable prompt asking the user to allow notifications. The close icon only
 * dismisses it. The other row opens the system notification settings for this package and then
 * dismisses. If that launch throws, the app's details settings page is opened instead.
 */
package com.galtator.assistant.ui.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import com.galtator.assistant.databinding.DialogAllowNotificationTipBinding
import com.galtator.assistant.utils.printLog

class AllowNotificationTipDialog(context: Context) : BaseDialog(context) {

    val TAG = "AllowNotificationTipDialog"

    private lateinit var binding: DialogAllowNotificationTipBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogAllowNotificationTipBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        setWidthRatioByScreenWidth(0.75f)
        initViews()
        setCancelable(false)
    }

    private fun initViews() {
        binding.ivClose.setOnClickListener {
            dismiss()
        }
        binding.llGotoOpen.setOnClickListener {
            // The settings screen is started first, so it opens even though the dialog closes
            // right after.
            gotoNotificationSettingPage()
            dismiss()
        }
    }

    private fun gotoNotificationSettingPage() {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            // The extra names this app, so the system opens its notification page and not a
            // general list.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            printLog("$TAG 发生异常，无法跳转到通知设置界面，跳到应用设置界面去")
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The package URI scheme tells the details screen which app to show.
            intent.data = Uri.fromParts("package", context.packageName, null)

            context.startActivity(intent)
        }
    }
}
