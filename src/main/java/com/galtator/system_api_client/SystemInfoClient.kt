/*
 * Keeps a newline-framed JSON link to a service on port 20001. Outgoing requests are serialized
 * with Gson and end with a newline. Each incoming line is framed, decoded to a String and parsed
 * by systemInfoHandler. Replies whose featureCode matches the top-activity feature become
 * TopActivityInfo and go to respCallback on the Netty thread that read them. Connect success and
 * failure are ignored.
 */
package com.galtator.system_api_client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galtator.system_api_client.bean.SystemInfoReqParams
import com.galtator.system_api_client.bean.TopActivityInfo
import com.galtator.system_api_client.const_.SYS_INFO_FEATURE_TOP_ACTIVITY
import com.galtator.system_api_client.handler.BaseSystemApiClientHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.LineBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder

object SystemInfoClient : BaseSystemApiClient() {
    override val port = 20001

    override fun onConnectSuccess() {

    }

    override fun onConnectFail() {
    }

    override fun initChannel(ch: SocketChannel) {
        // Frames split at \n or \r\n with no practical length cap, so a message is processed only
        // once its newline arrives.
        ch.pipeline().addLast(LineBasedFrameDecoder(Int.MAX_VALUE))
        ch.pipeline().addLast(StringDecoder())
        ch.pipeline().addLast(StringEncoder())
        ch.pipeline().addLast(systemInfoHandler)
    }

    /**
     * Set from outside; while it is null, parsed top-activity data is discarded.
     */
    var respCallback: RespCallback? = null

    interface RespCallback {
        fun onTopActivityInfoCallback(info: TopActivityInfo) {}
    }

    private val systemInfoHandler = object : BaseSystemApiClientHandler<String>() {
        override fun channelRead0(ctx: ChannelHandlerContext?, msg: String?) {
            logd("$TAG channelRead0 -- msg: $msg")
            try {
                // Malformed JSON or a missing featureCode throws and is only logged. Only
                // the top-activity feature is handled; other codes are dropped.
                val rootObj = Gson().fromJson(msg, JsonObject::class.java)
                val featureCode = rootObj["featureCode"].asInt
                val dataObj = rootObj.getAsJsonObject("data")
                if (featureCode == SYS_INFO_FEATURE_TOP_ACTIVITY) {
                    val info = Gson().fromJson(dataObj, TopActivityInfo::class.java)
                    respCallback?.onTopActivityInfoCallback(info)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun sendMsgToServer(msgObj: SystemInfoReqParams<*>) {
        // The appended \n makes each request one line, the same framing this client uses when
        // reading.
        val msg = Gson().toJson(msgObj) + "\n"
        writeAndFlush(msg.toByteArray())
    }
}
