/*
 * Shows and updates one notification that walks the user through wireless-debugging pairing, and
 * runs the pairing itself. start() subscribes to EventBus, creates the channel, starts a
 * once-per-second poll of Wi-Fi, developer options and wireless debugging, and starts an mDNS scan
 * that writes the found pairing port into a LiveData. The LiveData observer switches the
 * notification's action between a plain "searching" label and a reply action with a text field.
 * The typed code comes back as a PairCodeInputConfirmEvent, is checked, and is passed to
 * WirelessPairTool. Both RemoteViews are shared, changed in place and reposted under one id;
 * stop() reverses start's registrations and removes the notification.
 */
package com.galtator.assistant.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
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
import com.galtator.assistant.eventbus.PairCodeInputConfirmEvent
import com.galtator.assistant.eventbus.WDPairSuccessEvent
import com.galtator.assistant.service.ReceivePairCodeInputService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moe.shizuku.manager.adb.AdbMdns

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 负责“无线调试”通知
 * 用于引导、指示调出无线调试界面进行配对
 */
class NotificationPairHelper(val context: Context) {

    private val TAG = "NotificationPairHelper"


    /**
     * A fixed id, so every notify() replaces the same notification and cancelNotification()
     * removes exactly it.
     */
    private val notificationId = 1056

    private val notificationChannel = "vmos_assistant_wd_pair"

    /**
     * Filled by the mDNS scanner; the code treats -1 or no value as "no pairing service found".
     */
    private val pairPort = MutableLiveData<Int>()

    /**
     * The last notification built, kept so refreshNotificationPrepareState() can repost it with
     * the current action after editing views; null until the first buildNotification().
     */
    private var mNotification: Notification? = null

    /**
     * Last polled prerequisite states; the poll loop compares against them to detect changes, and
     * refreshNotificationPrepareState() draws from them.
     */
    private var prevWifiIsConnected = false
    private var prevDeveloperIsOpen = false
    private var prevWdIsOpen = false

    private var preUsbDebuggingIsOpen = false
    /**
     * While either flag is true, the port observer leaves the notification alone, so "pairing" or
     * "success" is not overwritten by a port update.
     */
    private var isInPairing = false
    private var isPairSucceed = false

    /**
     * Created lazily on the first startScanWDPort(); it browses the ADB TLS pairing service type.
     */
    private val pairPortMdns by lazy {
        AdbMdns(context, "_adb-tls-pairing._tcp", pairPort)
    }

    /**
     * Created once and changed in place; every built notification reuses these instances, so
     * visibility and text changes carry over between builds.
     */
    private val notificationRemoteViewsCollapse by lazy {
        RemoteViews(
            context.packageName,
            R.layout.notification_activation_prepare_state_collapse
        )
    }

    private val notificationRemoteViewsExpanded by lazy {
        RemoteViews(
            context.packageName,
            R.layout.notification_activation_prepare_state_expanded
        )
    }

    var checkPrepareStateJob: Job? = null


    private val wdPairPortScanObserver = Observer<Int?> { pairPort ->
        printLog("$TAG 扫描到无线配对端口号： $pairPort")
        if (isInPairing || isPairSucceed) {
            return@Observer
        }
        // For example, a found port 37215 gives the reply action and marks the "pair code" row
        // done; -1 falls back to the searching label.
        val notification = if (pairPort == -1) {
            buildNotification(getSearchWDNotificationAction())
        } else {
            StatisticsTool.onEvent("open_pair_code")
            buildNotification(getInputPairCodeNotificationAction())
        }
        //在配对过程中不需要改变“输入配对码”的状态
        changeActivationPreItemState(
            pairPort != -1,
            R.id.iv_open_pair_code_success,
            R.id.tv_open_pair_code_not_complete
        )
        updateNotification(notification)
    }


    private fun getInputPairCodeNotificationAction(): NotificationCompat.Action {
        val remoteInput =
            RemoteInput.Builder(ReceivePairCodeInputService.remoteInputResultKey).setLabel("配对码").build()
        // On Android 12+ the reply PendingIntent must be mutable so the system can add the typed
        // text to it.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // FLAG_UPDATE_CURRENT keeps one intent for the reply request code and replaces its extras
        // on each rebuild.
        val pendingIntent = PendingIntent.getService(
            context,
            ReceivePairCodeInputService.replyRequestId,
            ReceivePairCodeInputService.getReplyIntent(context),
            flags or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action.Builder(
            null,
            "输入配对码", pendingIntent
        ).addRemoteInput(remoteInput).build()
    }

    private fun getSearchWDNotificationAction(): NotificationCompat.Action {
        return getPlainTextAction("正在搜索配对服务")
    }

    private fun getWdPairingNotificationAction(): NotificationCompat.Action {
        return getPlainTextAction("配对中...")
    }

    private fun getWdPairSuccessNotificationAction(): NotificationCompat.Action {
        return getPlainTextAction("配对成功")
    }

    /**
     * With a null intent, tapping does nothing; these actions only act as status labels in the
     * action row.
     */
    private fun getPlainTextAction(text: String): NotificationCompat.Action {
        return NotificationCompat.Action.Builder(null, text,null).build()
    }


    fun start() {
        printLog("$TAG start")
        // Registered first so a reply event posted after the notification appears is not missed.
        EventBus.getDefault().register(this)
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            notificationChannel, "无线调试配对",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.setSound(null, null)
        channel.setShowBadge(false)
        channel.setAllowBubbles(false)
        notificationManager.createNotificationChannel(channel)
        // Cleared so the port observer works again after an earlier successful pairing.
        isPairSucceed = false
        //检查一键激活任务所需各个准备状态
        startCheckPrepareStateAndChangeUi()

        //开始扫描无线端口，用于调用无线配对工具
        startScanWDPort()

        // Posts the first notification; this also sets mNotification, so later prerequisite
        // refreshes have something to repost.
        updateNotification(buildNotification(getSearchWDNotificationAction()))
    }

    fun stop() {
        printLog("$TAG stop")
        EventBus.getDefault().unregister(this)
        // Ends the polling loop at its next delay().
        checkPrepareStateJob?.cancel()
        stopScanWDPort()
        cancelNotification()
    }

    //配对完成，无论成功与失败，都需要更新通知，避免通知一直停留在配对中的状态
    private fun performWDPair(pairCode: String) {
        // A blank string of six spaces passes the length test, so both checks are needed; "12345"
        // fails here.
        if (pairCode.isBlank() || pairCode.length != 6) {
            setNotificationPairFailTip("请输入6位数配对码", buildNotificationByPairPort())
            return
        }
        // matches() needs the whole string to match, so this accepts only digits; "12a456" is
        // rejected.
        if (!Regex("^[0-9]*").matches(pairCode)) {
            setNotificationPairFailTip("配对码只能包含数字", buildNotificationByPairPort())
            return
        }
        // The port is read when the code is confirmed, not when the reply action was built.
        val port = pairPort.value ?: -1
        if (port == -1) {
            setNotificationPairFailTip("没有检测到配对服务", buildNotificationByPairPort())
            return
        }
        StatisticsTool.onEvent("confirm_send_pair_code")
        // Set before the "pairing" notification is posted, so a port update during pairing cannot
        // replace it; the callback clears it.
        isInPairing = true
        setNotificationToPairing()
        WirelessPairTool(context).setCallback { success, errorMsg, e ->
            isInPairing = false
            if (success) {
                onPairSuccess()
            } else {
                // The tool's error message becomes the failure tip, and the action is rebuilt from
                // the current port.
                setNotificationPairFailTip(errorMsg, buildNotificationByPairPort())
            }
        }.toPair(pairCode, port)
    }

    //接收到配对码，马上进行配对
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivePairCode(event: PairCodeInputConfirmEvent?) {
        printLog("$TAG onReceivePairCode  pairCode: ${event?.pairCode}")
        // A null event becomes an empty code, which fails the length check and shows the six-digit
        // tip.
        performWDPair(event?.pairCode ?: "")
    }

    private fun onPairSuccess() {
        //先显示“配对成功”，一秒后发送配对成功事件
        isPairSucceed = true
        updateNotification(buildNotification(getWdPairSuccessNotificationAction()))
        // The one-second delay runs off the main thread, then WDPairSuccessEvent is posted.
        GlobalScope.launch(Dispatchers.IO) {
            delay(1000)
            EventBus.getDefault().post(WDPairSuccessEvent())
        }
    }

    private fun buildNotificationByPairPort(): Notification {
        val port = pairPort.value ?: -1
        return if (port == -1) {
            buildNotification(getSearchWDNotificationAction())
        } else {
            buildNotification(getInputPairCodeNotificationAction())
        }
    }

    private fun setNotificationToPairing() {
        // A null notification only hides the old failure tip without posting; the next line's post
        // shows it.
        setNotificationPairFailTip(null, null)
        updateNotification(buildNotification(getWdPairingNotificationAction()))
    }

    /**
     * A null tip hides the tip view; otherwise the tip is shown with a failure prefix. Without a
     * notification the change appears only at the next post.
     */
    private fun setNotificationPairFailTip(tip: String?, notification: Notification?) {
        if (tip == null) {
            notificationRemoteViewsExpanded.setViewVisibility(R.id.tv_pair_fail_tip, View.GONE)
        } else {
            notificationRemoteViewsExpanded.setViewVisibility(R.id.tv_pair_fail_tip, View.VISIBLE)
            notificationRemoteViewsExpanded.setTextViewText(R.id.tv_pair_fail_tip, "配对失败\n$tip")
        }
        if (notification != null) {
            updateNotification(notification)
        }
    }

    //改变激活前置状态
    private fun changeActivationPreItemState(
        preIsOk: Boolean,
        preOkViewId: Int,
        preNotOkViewId: Int
    ) {
        // Each prerequisite has a done icon and a not-done text, and exactly one is visible, in
        // both layouts. Nothing is posted here.
        notificationRemoteViewsCollapse.setViewVisibility(
            preOkViewId,
            if (preIsOk) View.VISIBLE else View.GONE
        )
        notificationRemoteViewsCollapse.setViewVisibility(
            preNotOkViewId,
            if (preIsOk) View.GONE else View.VISIBLE
        )
        notificationRemoteViewsExpanded.setViewVisibility(
            preOkViewId,
            if (preIsOk) View.VISIBLE else View.GONE
        )
        notificationRemoteViewsExpanded.setViewVisibility(
            preNotOkViewId,
            if (preIsOk) View.GONE else View.VISIBLE
        )
    }


    //监测各种前置状态是否完成，包括：wifi、开发者选项、无线调试
    private fun startCheckPrepareStateAndChangeUi() {
        // Runs until the job is cancelled. On the first pass the stored states are all false, so
        // the notification refreshes only if some prerequisite is already met.
        checkPrepareStateJob = GlobalScope.launch(Dispatchers.IO) {
            while (true) {
                val wifiIsConnected = NetworkUtils.isWifiConnected()
                val developerIsOpen = checkDeveloperSettingIsOpen()
                val wdIsOpen = checkWDIsOpen()
                // Must run before the stored states are overwritten below, because it detects
                // transitions against them.
                performPrepareStateStatistics(wifiIsConnected, developerIsOpen, wdIsOpen)
                //只有在前置状态完成度发生变化的时候再刷新通知任务，避免频繁更新
                val isChanged = prevWifiIsConnected != wifiIsConnected || prevDeveloperIsOpen != developerIsOpen
                        || prevWdIsOpen != wdIsOpen
                prevWifiIsConnected = wifiIsConnected
                prevDeveloperIsOpen = developerIsOpen
                prevWdIsOpen = wdIsOpen
                if (isChanged) {
                    // The shared RemoteViews are edited and reposted on the main thread.
                    withContext(Dispatchers.Main) {
                        refreshNotificationPrepareState()
                    }
                }
                delay(1000)
            }
        }
    }

    //开始监测无线端口变化（开启了无线调试）
    private fun startScanWDPort() {
        // observeForever() has no lifecycle and must be called on the main thread, so
        // stopScanWDPort() must remove the observer.
        pairPort.observeForever(wdPairPortScanObserver)
        pairPortMdns.start()
    }

    private fun stopScanWDPort() {
        pairPortMdns.stop()
        pairPort.removeObserver(wdPairPortScanObserver)
    }

    /**
     * Redraws all three prerequisite rows; if no notification has been built yet, nothing is
     * posted.
     */
    private fun refreshNotificationPrepareState() {
        printLog("$TAG refreshNotificationPrepareState prevWifiIsConnected: $prevWifiIsConnected -- prevDeveloperIsOpen :${prevDeveloperIsOpen} -- -- " +
                " prevWdIsOpen: $prevWdIsOpen")
        changeActivationPreItemState(
            prevWifiIsConnected,
            R.id.iv_wifi_connect_success,
            R.id.tv_wifi_connect_not_complete
        )
        changeActivationPreItemState(
            prevDeveloperIsOpen,
            R.id.iv_open_developer_success,
            R.id.tv_open_developer_not_complete
        )
        changeActivationPreItemState(
            prevWdIsOpen,
            R.id.iv_open_wd_success,
            R.id.tv_open_wd_not_complete
        )
        mNotification?.let { updateNotification(it) }
    }

    private fun updateNotification(notification: Notification) {
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    private fun cancelNotification() {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }
    //一键激活前置条件完成度统计
    private fun performPrepareStateStatistics(wifiIsConnected : Boolean, developerIsOpen : Boolean, wdIsOpen : Boolean) {
        // Only false-to-true changes are counted; Wi-Fi going off, on, off, on logs "connect_wifi"
        // twice.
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

    private fun buildNotification(additionalAction:NotificationCompat.Action? = null): Notification {
        // Stored as well as returned, so later prerequisite refreshes repost this notification
        // with the same action.
        mNotification = NotificationCompat.Builder(
            context,
            notificationChannel
        )
            .setColor(context.getColor(R.color.main_color))
            .setContentTitle("无线调试配对")
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(notificationRemoteViewsCollapse)
            .setCustomBigContentView(notificationRemoteViewsExpanded)
            .addAction(additionalAction)
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
        return mNotification!!
    }
}
