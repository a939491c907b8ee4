/*
 * Gives every typed inbound handler the same lifecycle logging through logd, tagged with the
 * runtime class name. Each callback first runs the Netty default, then logs; read completion also
 * flushes, and an error is printed and ends with the channel closed. Subclasses still implement
 * channelRead0.
 */
package com.galtator.system_api_client.handler

import com.galtator.system_api_client.logd
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

/**
 * Handler shared by the system API clients: logs the channel events and closes on errors.
 */
abstract class BaseSystemApiClientHandler<T> : SimpleChannelInboundHandler<T>() {
    /**
     * javaClass gives the concrete subclass, so logs name the real handler.
     */
    protected val TAG: String = javaClass.simpleName
    @Throws(Exception::class)
    override fun channelActive(ctx: ChannelHandlerContext) {
        super.channelActive(ctx)
        logd("$TAG channelActive " + ctx.channel().remoteAddress())
    }

    @Throws(Exception::class)
    override fun channelRegistered(ctx: ChannelHandlerContext?) {
        super.channelRegistered(ctx)
        logd("$TAG channelRegistered")
    }

    @Throws(Exception::class)
    override fun channelUnregistered(ctx: ChannelHandlerContext) {
        super.channelUnregistered(ctx)
        logd("$TAG channelUnregistered")
    }

    @Throws(Exception::class)
    override fun channelInactive(ctx: ChannelHandlerContext) {
        super.channelInactive(ctx)
        logd("$TAG channelInactive")
    }

    @Throws(Exception::class)
    override fun channelWritabilityChanged(ctx: ChannelHandlerContext?) {
        super.channelWritabilityChanged(ctx)
        logd("$TAG channelWritabilityChanged")
    }

    @Throws(Exception::class)
    override fun channelReadComplete(ctx: ChannelHandlerContext) {
        super.channelReadComplete(ctx)
        // Sends any writes queued during the read batch now.
        ctx.flush()
        logd("$TAG channelReadComplete")
    }

    @Throws(Exception::class)
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable?) {
        // The default passes the cause to the next handler before this one logs and closes.
        super.exceptionCaught(ctx, cause)
        logd("$TAG exceptionCaught")

        cause?.printStackTrace()
        ctx.close()
    }
}
