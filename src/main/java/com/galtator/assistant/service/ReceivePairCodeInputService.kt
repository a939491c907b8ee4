/*
 * Receives text typed into a notification's inline reply and forwards it as a pair code over
 * EventBus. getReplyIntent builds the intent, tagged with the reply action, that a notification
 * action can target. When the service is started with it, onStartCommand reads the RemoteInput
 * result stored under remoteInputResultKey and posts a PairCodeInputConfirmEvent to subscribers.
 */
package com.galtator.assistant.service

import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.galtator.assistant.eventbus.PairCodeInputConfirmEvent
import com.galtator.assistant.utils.printLog
import org.greenrobot.eventbus.EventBus

class ReceivePairCodeInputService : Service() {
    private val TAG = "ReceivePairCodeInputService"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        printLog("$TAG onStartCommand action: ${intent?.action}")
        // A null intent or any other action is only logged, and no event is posted.
        if (intent?.action == replyAction) {
            val remoteInput = RemoteInput.getResultsFromIntent(intent)
            // A missing results bundle or key yields an empty pair code rather than null, so an
            // event is still posted with "" in that case.
            val pairCode = remoteInput?.getCharSequence(remoteInputResultKey) ?: ""
            printLog("$TAG onStartCommand replyAction  pairCode: $pairCode")
            EventBus.getDefault().post(PairCodeInputConfirmEvent(pairCode.toString()))
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        const val remoteInputResultKey = "paring_code"
        private const val replyAction = "reply"
        const val replyRequestId = 1

        fun getReplyIntent(context: Context): Intent {
            return Intent(context, ReceivePairCodeInputService::class.java)
                .setAction(replyAction)
        }
    }
}
