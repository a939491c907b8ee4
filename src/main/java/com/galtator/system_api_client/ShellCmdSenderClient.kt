package com.galtator.system_api_client

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.galtator.system_api_client.bean.CommonResp
import com.galtator.system_api_client.bean.ShellCmdSenderReqParams
import com.galtator.system_api_client.bean.ShellCmdSenderRespData
import com.galtator.system_api_client.handler.BaseSystemApiClientHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.LineBasedFrameDecoder

class ShellCmdSenderClient : BaseSystemApiClient() {

    interface Callback {
        fun onConnectResponse(isSuccess: Boolean)
        fun onSendCmdSuccess(cmdResult: String)
        fun onSendCmdFail(code: Int, msg: String)
    }

    var callback: Callback? = null
    override val port: Int = 21382
    val handler = Handler(Looper.getMainLooper())

    override fun onConnectSuccess() {
        // Callbacks are posted to the main looper, so listeners may touch the UI; netty threads
        // never call them directly.
        handler.post {
            callback?.onConnectResponse(true)
        }
    }

    override fun onConnectFail() {
        handler.post {
            callback?.onConnectResponse(false)
        }
    }

    override fun initChannel(ch: SocketChannel) {
        // Splits on newline, matching the newline sendCmd appends; Int.MAX_VALUE leaves line
        // length unlimited.
        ch.pipeline().addLast(LineBasedFrameDecoder(Int.MAX_VALUE))
        ch.pipeline().addLast(io.netty.handler.codec.string.StringDecoder())
        ch.pipeline().addLast(io.netty.handler.codec.string.StringEncoder())
        ch.pipeline().addLast(object : BaseSystemApiClientHandler<String>() {
            override fun channelRead0(ctx: ChannelHandlerContext, msg: String) {
                logd("$TAG channelRead0 -- msg: $msg")
                try {
                    val token = ShellCmdSenderRespTypeToken()
                    val resp: CommonResp<ShellCmdSenderRespData> =
                        Gson().fromJson(msg, token.type)
                    // Code 0 means success; a null data gives an empty result.
                    if (resp.code == 0) {
                        handler.post {
                            callback?.onSendCmdSuccess(resp.data?.cmdResult ?: "")
                        }
                    } else {
                        handler.post {
                            callback?.onSendCmdFail(resp.code, resp.msg)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    handler.post {
                        // Parse errors are reported with code 1.
                        callback?.onSendCmdFail(1, "客服端解析数据异常")
                    }
                }
            }
        })
    }

    fun sendCmd(params: ShellCmdSenderReqParams) {
        // Gson's compact output holds no raw newline, so each request is exactly one line.
        val msgBodyStr = "${Gson().toJson(params)}\n"
        writeAndFlush(msgBodyStr.toByteArray())
    }
}
