/*
 * Launcher screen whose activate button walks the user through the notification permission and
 * developer options, then starts the pairing foreground service. When that service posts
 * WDPairSuccessEvent on EventBus, the activity cancels the pairing notification, scans mDNS for
 * the wireless-debugging connect port, saves it, starts the helper service over adb on that port,
 * and then checks that the helper answers. The activity is registered on the default EventBus only
 * between onCreate and onDestroy, so events posted outside that window are not received.
 */
package com.galtator.assistant.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.galtator.adbshellhelperlib.WDPairInfoRepo
import com.galtator.assistant.R
import com.galtator.assistant.eventbus.WDPairSuccessEvent
import com.galtator.assistant.service.WirelessDebugPairService
import com.galtator.assistant.ui.dialog.ActivationFailFeedbackDialog
import com.galtator.assistant.ui.dialog.AllowNotificationTipDialog
import com.galtator.assistant.ui.dialog.OpenDeveloperHelperDialog
import com.galtator.assistant.utils.AntiFastClickListener
import com.galtator.assistant.utils.StatisticsTool
import com.galtator.assistant.utils.checkDeveloperSettingIsOpen
import com.galtator.assistant.utils.launchVMOSHelperService
import com.galtator.assistant.utils.printLog
import com.galtator.system_api_client.VMOSHelperClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import moe.shizuku.manager.adb.AdbMdns
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 启动页：一键激活与关于
 */
class MainActivity : AppCompatActivity() {
    private val TAG = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Paired with the unregister in onDestroy; a second register of the same instance without
        // unregistering would make EventBus throw.
        EventBus.getDefault().register(this)
        // Only clicks passed to onValidateClick start activation; those passed to
        // onInvalidateClick are ignored.
        findViewById<View>(R.id.btn_activate).setOnClickListener(object : AntiFastClickListener() {
            override fun onValidateClick(view: View?) {
                activate()
            }

            override fun onInvalidateClick(view: View?) {
            }
        })
        findViewById<View>(R.id.btn_about).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    //配对码在通知中输入，所以先要通知权限，再要开发者选项
    private fun activate() {
        // Only the first unmet requirement gets a dialog; the pairing service starts only once
        // both requirements hold.
        when {
            !NotificationManagerCompat.from(this).areNotificationsEnabled() -> AllowNotificationTipDialog(this).show()
            !checkDeveloperSettingIsOpen() -> OpenDeveloperHelperDialog(this).show()
            else -> startForegroundService(WirelessDebugPairService.getStartIntent(this))
        }
    }

    //配对成功：找到无线连接端口，保存后通过adb拉起VMOS Helper服务，再检查服务是否可连接
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPairSuccess(event: WDPairSuccessEvent) {
        startService(WirelessDebugPairService.getCancelNotificationIntent(this))
        // AdbMdns writes each port it finds into this LiveData. A value of -1 is skipped; the
        // first other port stops the scan and removes the observer, so later answers are ignored.
        val connectPort = MutableLiveData<Int>()
        val connectPortMdns = AdbMdns(this, "_adb-tls-connect._tcp", connectPort)
        connectPort.observe(this) { port ->
            printLog("$TAG 扫描到无线连接端口号： $port")
            if (port == -1) return@observe
            connectPortMdns.stop()
            connectPort.removeObservers(this)
            WDPairInfoRepo.saveAdbPort(port)
            // Runs in the activity's lifecycle scope, so leaving the screen cancels it; the
            // connection check starts only after launchVMOSHelperService returns.
            lifecycleScope.launch {
                launchVMOSHelperService(port, this@MainActivity)
                checkVMOSHelperService()
            }
        }
        connectPortMdns.start()
    }

    private fun checkVMOSHelperService() {
        // A successful connection closes the client and shows a success toast. A failed one
        // records activation-failure code HELPER_UNREACHABLE and opens the feedback dialog with
        // that code and its message.
        val client = VMOSHelperClient()
        client.callback = object : VMOSHelperClient.Callback {
            // connect() reports false again when a good connection closes; only the first answer counts.
            private var answered = false

            override fun onConnectResponse(succeed: Boolean) {
                if (answered) return
                answered = true
                if (succeed) {
                    client.close()
                    ToastUtils.showShort("激活成功")
                } else {
                    val errorInfo = "无法连接VMOS Helper服务"
                    StatisticsTool.onActivationFailEvent(HELPER_UNREACHABLE, errorInfo)
                    ActivationFailFeedbackDialog(this@MainActivity).apply {
                        errorCode = HELPER_UNREACHABLE
                        this.errorInfo = errorInfo
                    }.show()
                }
            }

            override fun onFeatureRespSuccess(feature: Int, dataJson: String?) {
            }

            override fun onFeatureRespFail(feature: Int, code: Int, msg: String) {
            }
        }
        // connect() is called on the IO dispatcher, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { client.connect() }
    }

    companion object {
        /**
         * Error code sent to statistics and shown in the feedback dialog when the helper service
         * cannot be reached.
         */
        const val HELPER_UNREACHABLE = 1
    }
}
