/*
 * Runs a foreground service that guides the user through wireless-debugging pairing from a single
 * notification. A coroutine polls Wi‑Fi, developer options and wireless debugging once a second
 * and flips check marks in two shared RemoteViews. An mDNS browse for the pairing service feeds a
 * LiveData port, and its observer switches the notification's action between a searching label and
 * a pairing-code reply box. Replies come back as intents to onStartCommand, which validates the
 * code and hands it with the port to WirelessPairTool; on success the service leaves the
 * foreground and posts WDPairSuccessEvent.
 */
package com.galtator.assistant.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.blankj.utilcode.util.NetworkUtils
import com.galtator.adbshellhelperlib.WirelessPairTool
import com.galtator.assistant.R
import com.galtator.assistant.eventbus.WDPairSuccessEvent
import com.galtator.assistant.utils.checkDeveloperSettingIsOpen
import com.galtator.assistant.utils.checkWDIsOpen
import com.galtator.assistant.utils.printLog
import com.galtator.assistant.utils.StatisticsTool

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moe.shizuku.manager.adb.AdbMdns

import org.greenrobot.eventbus.EventBus

/**
 * 无线调试配对功能前台服务
 */
class WirelessDebugPairService : Service() {
    /**
     * Each intent built here carries one of the actions that onStartCommand dispatches on; any
     * other or missing action falls into its default branch.
     */
    companion object {
        private const val TAG = "WirelessDebugPairService"
        const val notificationChannel = "vmos_assistant_wd_pair"
        /**
         * The same id is used for startForeground, notify and cancel, so every update replaces the
         * foreground notification instead of adding a second one.
         */
        private const val notificationId = 1

        /**
         * With FLAG_UPDATE_CURRENT and this fixed request code, each rebuilt reply action updates
         * one PendingIntent rather than creating another.
         */
        private const val replyRequestId = 1
        /**
         * The typed text is stored under this key, and onStartCommand reads it back with the same
         * key.
         */
        private const val remoteInputResultKey = "paring_code"
        private const val startAction = "start"
        private const val cancelNotificationAction = "cancel_notification"
        private const val replyAction = "reply"

        fun getStartIntent(context: Context) = Intent(context, WirelessDebugPairService::class.java).setAction(
            startAction
        )

        fun getCancelNotificationIntent(context: Context) =
            Intent(context, WirelessDebugPairService::class.java).setAction(cancelNotificationAction)

        private fun getReplyIntent(context: Context) =
            Intent(context, WirelessDebugPairService::class.java).setAction(replyAction)
    }

    /**
     * Once true, the port observer stops changing the notification; a start action resets it.
     */
    private var isPairSucceed = false//标识是否已配对成功
    /**
     * True from code submission until the WirelessPairTool callback, so a port change cannot
     * replace the "pairing" notification.
     */
    private var isInPairing = false//标识是否正处于配对中
    /**
     * Holds null until the first emission; -1 means no pairing service was found, and
     * performWDPair and buildNotificationByPairPort read the current value.
     */
    private val pairPort = MutableLiveData<Int?>()//无线配对接口扫描的监听数据
    /**
     * Created lazily on the first start in onCreate, and publishes discovered ports into pairPort.
     */
    private val pairPortMdns by lazy { AdbMdns(this, "_adb-tls-pairing._tcp", pairPort) }

    /**
     * These start false, so the first poll that sees a true state counts as both a change and a
     * newly opened item.
     */
    private var prevWifiIsConnected = false
    private var prevDeveloperIsOpen = false
    private var prevWdIsOpen = false
    private var preUsbDebuggingIsOpen = false
    /**
     * The most recently built notification, which refreshNotificationPrepareState re-posts after
     * changing the views.
     */
    private var mNotification: Notification? = null
    /**
     * Launched on GlobalScope, so the loop keeps running until onDestroy cancels this job.
     */
    var checkPrepareStateJob: Job? = null

    //通知布局的 remoteViews
    private val notificationRemoteViewsCollapse: RemoteViews by lazy {
        // Both layouts are created once and then changed in place. Every buildNotification
        // attaches these same objects, so visibility and text set earlier carry into later
        // notifications.
        RemoteViews(packageName, R.layout.notification_activation_prepare_state_collapse)
    }
    private val notificationRemoteViewsExpanded: RemoteViews by lazy {
        RemoteViews(packageName, R.layout.notification_activation_prepare_state_expanded)
    }

    //无线配对接口的监听
    private val wdPairPortScanObserver = Observer<Int?> { port ->
        printLog("$TAG 扫描到无线配对端口号： $port")
        // Skipping updates while pairing or after success keeps the pairing or success label from
        // being overwritten by a new scan result.
        if (!isInPairing && !isPairSucceed) {
            //这里去激活应用打点
            if (port == null || port != -1) {
                StatisticsTool.onEvent("open_pair_code")
            }
            // Null or any port other than -1 counts as available. For example, port 37123 shows
            // the code input box and a check mark, while -1 shows the searching label and the
            // not-complete text.
            val notification =
                if (port == null || port != -1) buildNotification(getInputPairCodeNotificationAction()) else buildNotification(getSearchWDNotificationAction())
            changeActivationPreItemState(
                port == null || port != -1, R.id.iv_open_pair_code_success, R.id.tv_open_pair_code_not_complete
            )
            updateNotification(
                notification
            )
        }
    }

    //是否显示用户输入框Action
    private fun getInputPairCodeNotificationAction(): NotificationCompat.Action {
        // The label is the hint shown in the inline reply field.
        val remoteInput: RemoteInput = RemoteInput.Builder(remoteInputResultKey).setLabel("配对码").build()

        val replyIntent = getReplyIntent(this)
        // From Android 12 a PendingIntent must declare its mutability, and it has to be mutable so
        // the system can attach the RemoteInput results.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The reply is delivered straight to this service's onStartCommand as replyAction.
        val replyPendingIntent = PendingIntent.getForegroundService(
            this, replyRequestId, replyIntent, flag
        )

        return NotificationCompat.Action.Builder(null, "输入配对码", replyPendingIntent).addRemoteInput(remoteInput)
            .build()
    }

    //正在搜索配对服务
    private fun getSearchWDNotificationAction(): NotificationCompat.Action {
        return getPlainTextAction("正在搜索配对服务")
    }

    //配对中的Action
    private fun getWdPairingNotificationAction(): NotificationCompat.Action {
        return getPlainTextAction("配对中...")
    }

    private fun getWdPairSuccessNotificationAction(): NotificationCompat.Action {
        return getPlainTextAction("配对成功")
    }

    /*
    *纯文字的 Action*/
    private fun getPlainTextAction(title: String): NotificationCompat.Action {
        // With no PendingIntent the button does nothing when tapped, so it works only as a status
        // label.
        return NotificationCompat.Action.Builder(null, title, null).build()
    }

    override fun onCreate() {
        super.onCreate()
        printLog("$TAG onCreate")
        //创建前台通知的通道
        getSystemService(NotificationManager::class.java).apply {
            NotificationChannel(
                notificationChannel, "无线调试配对", NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                setSound(null, null)
                setShowBadge(false)
                setAllowBubbles(false)
            }.also {
                createNotificationChannel(it)
            }
        }
        //开始检查 无线调试开关是否打开，WiFi 是否连接，开发者选项是否开启
        startCheckPrepareStateAndChangeUi()
        //开始扫描无线调试接口，并显示配对码输入框
        startScanWDPort()
    }

    /**
     * Stops the poll loop, then the mDNS scan and its observer, then removes the notification.
     */
    override fun onDestroy() {
        super.onDestroy()
        printLog("$TAG onDestroy")
        checkPrepareStateJob?.cancel()
        stopScanWDPort()
        cancelNotification()
        stopForeground(true)
    }

    /**
     * @param prepare 无线调试、WiFi 连接、开发者选项等准备项是否已完成
     * @param completeViewRId 准备完成的UI布局信息
     * @param noneCompleteViewRId 未准备完成的UI布局信息
     * */
    private fun changeActivationPreItemState(prepare: Boolean, completeViewRId: Int, noneCompleteViewRId: Int) {
        //折叠布局
        notificationRemoteViewsCollapse.setViewVisibility(completeViewRId, if (prepare) View.VISIBLE else View.GONE)
        // Only the shared RemoteViews change here; nothing shows until a notification built from
        // them is posted again.
        notificationRemoteViewsCollapse.setViewVisibility(noneCompleteViewRId, if (prepare) View.GONE else View.VISIBLE)
        //展开布局
        notificationRemoteViewsExpanded.setViewVisibility(completeViewRId, if (prepare) View.VISIBLE else View.GONE)
        notificationRemoteViewsExpanded.setViewVisibility(noneCompleteViewRId, if (prepare) View.GONE else View.VISIBLE)
    }

    private fun startScanWDPort() {
        // observeForever has no lifecycle owner, so stopScanWDPort must remove the observer
        // explicitly.
        pairPort.observeForever(wdPairPortScanObserver)
        pairPortMdns.start()
    }

    private fun stopScanWDPort() {
        pairPortMdns.stop()
        pairPort.removeObserver(wdPairPortScanObserver)
    }

    private fun startCheckPrepareStateAndChangeUi() {

        // The loop never exits on its own; delay is the point where cancelling the job ends it.
        checkPrepareStateJob = GlobalScope.launch(Dispatchers.IO) {
            /*每秒循环检测一次准备状态，状态有变化时刷新通知*/
            while (true) {
                val wifiIsConnected = NetworkUtils.isWifiConnected()
                val developerIsOpen = checkDeveloperSettingIsOpen()
                val wdIsOpen = checkWDIsOpen()

                //为避免重复打点，这里进行区分，统一进行埋点统计
                performPrepareStateStatistics(wifiIsConnected, developerIsOpen, wdIsOpen)

                // Example: previous (wifi false, developer true, wd false), now (true, true,
                // false) gives isChanged true, logs connect_wifi and refreshes the views.
                val isChanged =
                    (prevWifiIsConnected != wifiIsConnected || prevDeveloperIsOpen != developerIsOpen || prevWdIsOpen != wdIsOpen)
                prevWifiIsConnected = wifiIsConnected
                prevDeveloperIsOpen = developerIsOpen
                prevWdIsOpen = wdIsOpen
                if (isChanged) {
                    // Views are changed and re-posted on the main thread, using the prev fields
                    // that now hold the latest values.
                    withContext(Dispatchers.Main) {
                        refreshNotificationPrepareState()
                    }
                }
                delay(1000)
            }
        }
    }

    private fun performPrepareStateStatistics(
        wifiIsConnected: Boolean, developerIsOpen: Boolean, wdIsOpen: Boolean
    ) {
        // Only a false-to-true transition logs an event, so turning a switch off and on again logs
        // it again.
        if (!prevWifiIsConnected && wifiIsConnected) {
            StatisticsTool.onEvent("connect_wifi")
        }

        if (!prevDeveloperIsOpen && developerIsOpen) {
            StatisticsTool.onEvent("open_developer")
        }

        if (!prevWdIsOpen && wdIsOpen) {
            StatisticsTool.onEvent("open_wireless_debugging")
        }
    }

    private fun refreshNotificationPrepareState() {
        printLog("$TAG refreshNotificationPrepareState prevWifiIsConnected: $prevWifiIsConnected -- prevDeveloperIsOpen :$prevDeveloperIsOpen -- --  prevWdIsOpen: $prevWdIsOpen")
        changeActivationPreItemState(
            prevWifiIsConnected, R.id.iv_wifi_connect_success, R.id.tv_wifi_connect_not_complete
        )
        changeActivationPreItemState(
            prevDeveloperIsOpen, R.id.iv_open_developer_success, R.id.tv_open_developer_not_complete
        )
        changeActivationPreItemState(
            prevWdIsOpen, R.id.iv_open_wd_success, R.id.tv_open_wd_not_complete
        )
        //状态改变后立即更新通知
        mNotification?.let { updateNotification(it) }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /*接收服务命令，在此处进行处理，开启服务的命令和接收用户输入的命令*/
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        printLog("$TAG onStartCommand action: ${intent?.action}")
        val action = intent?.action
        when (action) {
            startAction -> {
                // Resetting success lets a new round show the pairing UI; the searching
                // notification is posted before the port is known.
                isPairSucceed = false
                startForeground(notificationId, buildNotification(getSearchWDNotificationAction()))
            }

            replyAction -> {
                val pairCode: CharSequence =
                    android.app.RemoteInput.getResultsFromIntent(intent)?.getCharSequence(remoteInputResultKey) ?: ""
                printLog("$TAG onStartCommand replyAction  pairCode: $pairCode")
                performWDPair(pairCode.toString())
            }

            cancelNotificationAction -> {
                // Only the notification is removed; polling and the mDNS scan keep running until
                // onDestroy.
                stopForeground(true)
                cancelNotification()
            }

            else -> {
                printLog("$TAG unknown action")
                // A null intent also lands here, which happens when the system restarts the
                // service under the default sticky return value.
                startForeground(notificationId, buildNotification(getSearchWDNotificationAction()))
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /*发送通知的统一入口*/
    private fun performNotify(notification: Notification) {
        NotificationManagerCompat.from(this).notify(notificationId, notification)
    }

    private fun cancelNotification() {
        NotificationManagerCompat.from(this).cancel(notificationId)
    }

    /*更新通知的统一入口*/
    private fun updateNotification(notification: Notification) {
        // Reposting under the foreground notification's id changes its content without leaving
        // the foreground, which Android 12+ would not let the service re-enter from the background.
        performNotify(notification)
    }

    /* 配对规则：
    *  1、输入的配对码不能为空
    *  2、输入的配对码长度为6位
    *  3、搜索无线配对接口端口扫描不为-1
    * */
    private fun performWDPair(pairCode: String) {
        // Example: "12345" has five characters and is rejected here before the digit check.
        if (pairCode.isBlank() || pairCode.length != 6) {
            setNotificationPairFailTip("请输入6位数配对码", buildNotificationByPairPort())
            return
        }

        // matches requires the whole string to fit, so after the length check only six digits
        // pass; "12a456" fails.
        if (!"^[0-9]*".toRegex().matches(pairCode)) {
            setNotificationPairFailTip("配对码只能包含数字", buildNotificationByPairPort())
            return
        }

        // This local shadows the field, and null is treated as no service.
        val pairPort = pairPort.value ?: -1
        if (pairPort == -1) {
            setNotificationPairFailTip("没有检测到配对服务", buildNotificationByPairPort())
            return
        }

        StatisticsTool.onEvent("confirm_send_pair_code")

        // Set before the pairing notification is posted so the port observer leaves it alone.
        isInPairing = true
        setNotificationToPairing()
        WirelessPairTool(this).setCallback { success, msg, _ ->
            isInPairing = false
            // On failure, the tool's message is shown and the action returns to the input box or
            // the searching label, depending on the current port.
            if (success) {
                onPairSuccess()
            } else {
                setNotificationPairFailTip(msg, buildNotificationByPairPort())
            }
        }.toPair(pairCode, pairPort)
    }

    private fun setNotificationToPairing() {
        // Hides any earlier failure tip without posting, then posts the pairing label once.
        setNotificationPairFailTip(null, null)
        updateNotification(buildNotification(getWdPairingNotificationAction()))
    }

    private fun buildNotificationByPairPort(): Notification {
        // Elvis binds tighter than ==, so both null and -1 show the searching label.
        return if (pairPort.value ?: -1 == -1) {
            buildNotification(getSearchWDNotificationAction())
        } else {
            buildNotification(getInputPairCodeNotificationAction())
        }
    }

    private fun onPairSuccess() {
        // Setting this first stops the port observer from reverting the success notification.
        isPairSucceed = true
        updateNotification(buildNotification(getWdPairSuccessNotificationAction()))

        // After the one-second pause the notification is removed with stopForeground, but the
        // service itself keeps running; the event lets other components react to the pairing.
        GlobalScope.launch(Dispatchers.IO) {
            //停顿一秒再关闭
            delay(1000)
            stopForeground(true)
            EventBus.getDefault().post(WDPairSuccessEvent())
        }
    }

    private fun setNotificationPairFailTip(
        failTip: String?, notification: Notification?
    ) {
        // A null tip hides the failure line; a null notification changes only the views without
        // posting.
        if (failTip == null) {
            notificationRemoteViewsExpanded.setViewVisibility(R.id.tv_pair_fail_tip, View.GONE)
        } else {
            notificationRemoteViewsExpanded.setViewVisibility(R.id.tv_pair_fail_tip, View.VISIBLE)
            notificationRemoteViewsExpanded.setTextViewText(R.id.tv_pair_fail_tip, "配对失败\n$failTip")
        }

        notification?.apply {
            updateNotification(this)
        }
    }

    /**
     * Every build is recorded in mNotification, so a later prepare-state refresh re-posts the most
     * recent action as well.
     */
    private fun buildNotification(action: NotificationCompat.Action? = null): Notification {
        val notification =
            NotificationCompat.Builder(this, notificationChannel).setColor(getColor(R.color.main_color))
                .setContentTitle("无线调试配对")
                .setCustomContentView(notificationRemoteViewsCollapse)
                .setCustomBigContentView(notificationRemoteViewsExpanded)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle()).addAction(action)
                .setSmallIcon(R.mipmap.ic_launcher).build()

        mNotification = notification
        return notification
    }
}
