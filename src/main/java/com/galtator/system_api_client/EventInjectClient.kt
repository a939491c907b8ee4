package com.galtator.system_api_client

import com.galtator.system_api_client.handler.BaseSystemApiClientHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.string.StringEncoder

/**
 * A single shared instance, so every caller uses the same group and channel.
 */
object EventInjectClient : BaseSystemApiClient() {
    override fun onConnectSuccess() {

    }

    override fun onConnectFail() {

    }

    override val port: Int = 20000

    private val eventInjectHandler = object : BaseSystemApiClientHandler<String>() {
        override fun channelRead0(ctx: ChannelHandlerContext, msg: String) {
        }
    }

    override fun initChannel(ch: SocketChannel) {
        // Uses this package's StringDecoder, which does no line framing.
        ch.pipeline().addLast(StringDecoder())
        ch.pipeline().addLast(StringEncoder())
        ch.pipeline().addLast(eventInjectHandler)
    }
}
