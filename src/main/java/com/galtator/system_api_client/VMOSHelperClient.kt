/*
 * Speaks a newline-framed JSON protocol with a helper service on port 22681 for starting and
 * stopping virtual machines, sending commands, asking for exit and getting the version. Each req
 * method wraps a payload in VMOSHelperReqParams with a feature code and hands the JSON to
 * sendStrToClient. Replies arrive one line at a time in CustomClientHandler, which splits them
 * into code, feature, msg and data. Every result, including connect success or failure, is posted
 * to the main looper before it reaches callback; callers then decode data with the parse methods.
 */
package com.galtator.system_api_client

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.galtator.system_api_client.bean.vmoshelper.SendCmdReqData
import com.galtator.system_api_client.bean.vmoshelper.StartVmReqData
import com.galtator.system_api_client.bean.vmoshelper.StartVmRespData
import com.galtator.system_api_client.bean.vmoshelper.StopVmReqData
import com.galtator.system_api_client.bean.vmoshelper.StopVmRespData
import com.galtator.system_api_client.bean.vmoshelper.VMOSHelperReqParams
import com.galtator.system_api_client.const_.VMOSHelperFeature
import com.galtator.system_api_client.handler.BaseSystemApiClientHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.LineBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder
import org.json.JSONObject

class VMOSHelperClient : BaseSystemApiClient() {
    override val port = 22681

    override fun onConnectSuccess() {
        // The lambda reads callback when it runs, so a listener assigned after the post still
        // receives the result.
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
        ch.pipeline().addLast(LineBasedFrameDecoder(Int.MAX_VALUE))
        ch.pipeline().addLast(StringDecoder())
        ch.pipeline().addLast(StringEncoder())
        ch.pipeline().addLast(CustomClientHandler())
    }

    var callback: Callback? = null
    /**
     * Bound to the main looper, so every callback in this class runs on the UI thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    interface Callback {
        fun onConnectResponse(succeed: Boolean)
        fun onFeatureRespSuccess(feature: Int, dataJson: String?)

        fun onFeatureRespFail(feature: Int, code: Int, msg: String)
    }

    private inner class CustomClientHandler : BaseSystemApiClientHandler<String>() {
        override fun channelRead0(ctx: ChannelHandlerContext?, respStr: String?) {
            logd("$TAG channelRead0 $respStr")
            val json = JSONObject(respStr!!)
            // optInt yields 0 when code is absent or not numeric, so such a reply is treated as
            // success below.
            val code = json.optInt("code")
            val feature = json.optInt("feature")   // 功能码
            val msg = json.optString("msg")
            // When data is missing or not an object, dataJson is null and is passed through as
            // null to onFeatureRespSuccess.
            val dataObj = json.optJSONObject("data")
            val dataJson = dataObj?.toString()

            try {
                if (code != 0) {
                    handler.post {
                        callback?.onFeatureRespFail(feature, code, msg)
                    }
                } else {
                    handler.post {
                        callback?.onFeatureRespSuccess(feature, dataJson)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    callback?.onFeatureRespFail(feature, code, msg)
                }
            }
        }
    }

    // 解析启动虚拟机返回数据
    fun parseStartVmRespData(jsonStr: String): StartVmRespData {
        // Gson throws JsonSyntaxException when jsonStr is not valid JSON; pass the dataJson from
        // the matching success callback.
        return Gson().fromJson(jsonStr, StartVmRespData::class.java)
    }

    // 解析停止虚拟机返回数据
    fun parseStopVmRespData(jsonStr: String): StopVmRespData {
        return Gson().fromJson(jsonStr, StopVmRespData::class.java)
    }

    // 发送功能码 2 请求
    fun reqStartVM(data: StartVmReqData) {
        val gson = Gson()
        val json = gson.toJson(data)
        // The payload is serialized on its own first and embedded as a string, so the request's
        // data is a JSON-encoded string rather than a nested object.
        val reqJson = gson.toJson(VMOSHelperReqParams(VMOSHelperFeature.START_VM, json))
        sendStrToClient(reqJson)
    }

    // 发送功能码 3 请求
    fun reqStopVM(pidList: List<String>, stopShPath: String) {
        val gson = Gson()
        val json = gson.toJson(StopVmReqData(pidList, stopShPath))
        val reqJson = gson.toJson(VMOSHelperReqParams(VMOSHelperFeature.STOP_VM, json))
        sendStrToClient(reqJson)
    }


    // 发送功能码 4 请求
    fun reqSendCmd(data: SendCmdReqData) {
        val gson = Gson()
        val json = gson.toJson(data)
        val reqJson = gson.toJson(VMOSHelperReqParams(VMOSHelperFeature.SEND_CMD, json))
        sendStrToClient(reqJson)
    }

    // 发送功能码 5 请求
    fun reqSendShellCmd(data: String) {
        val gson = Gson()
        // The caller's string is embedded directly, with no bean serialized first as the other
        // requests do.
        val reqJson = gson.toJson(VMOSHelperReqParams(VMOSHelperFeature.SEND_SHELL_CMD, data))
        sendStrToClient(reqJson)
    }

    // 发送功能码 6 请求
    fun reqServiceExit() {
        val gson = Gson()
        val reqJson = gson.toJson(VMOSHelperReqParams(VMOSHelperFeature.EXIT_SERVICE, ""))
        sendStrToClient(reqJson)
    }


    // 发送功能码 7 请求
    fun getVersion() {
        val gson = Gson()
        val reqJson = gson.toJson(VMOSHelperReqParams(VMOSHelperFeature.GET_VERSION, ""))
        sendStrToClient(reqJson)
    }

}
