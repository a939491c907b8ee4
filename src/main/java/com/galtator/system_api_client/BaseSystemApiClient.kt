package com.galtator.system_api_client

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelInitializer
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel

/**
 * 抽象socket通信客户端封装
 */
abstract class BaseSystemApiClient {
    protected val TAG = this::class.java.simpleName
    abstract val port: Int
    var group: NioEventLoopGroup? = null
    protected var channel: Channel? = null

    /**
     * Blocks the calling thread until the channel closes, so call it off the main thread.
     * onConnectFail runs in finally, so it fires on every return, even after a good connection
     * later closes.
     */
    fun connect() {
        group = NioEventLoopGroup()
        try {
            val bootstrap = Bootstrap()
            bootstrap.group(group)
            bootstrap.channel(NioSocketChannel::class.java)
            bootstrap.handler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    this@BaseSystemApiClient.initChannel(ch)
                }
            })
            // sync() throws if the connect fails, which sends control to the catch and finally
            // blocks.
            val future = bootstrap.connect("localhost", port).sync()
            // Set before the listener runs, so a command sent on success finds the channel.
            channel = future.channel()
            future.addListener(ChannelFutureListener {
                if (it.isSuccess) {
                    logd("$TAG ------> listener 连接成功")
                    onConnectSuccess()
                } else {
                    logd("$TAG ------>listener 连接失败")
                    future.cause().printStackTrace()
                    group?.shutdownGracefully()
                    onConnectFail()
                }
            })
            // Wait until the connection is closed.
            channel!!.closeFuture().sync()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            logd("$TAG finally ------>连接失败")
            group?.shutdownGracefully()
            onConnectFail()
        }
    }

    abstract fun onConnectSuccess()
    abstract fun onConnectFail()

    /**
     * False until connect has set a channel.
     */
    fun isOpen(): Boolean {
        return if (channel == null) {
            false
        } else {
            channel!!.isOpen
        }
    }

    /**
     * Shutting down the group closes its channel, which lets connect return.
     */
    fun close() {
        group?.shutdownGracefully()
    }

    protected abstract fun initChannel(ch: SocketChannel)

    /**
     * The bytes are dropped when no channel exists yet.
     */
    fun writeAndFlush(body: ByteArray) {
        channel?.also {
            val buffer = Unpooled.buffer()
            buffer.writeBytes(body)
            it.writeAndFlush(buffer)
        }
    }

    /**
     * Adds a newline as the message delimiter.
     */
    protected fun sendStrToClient(str: String) {
        logd("$TAG sendStrToClient $str")
        val msgBodyStr = "$str\n"
        writeAndFlush(msgBodyStr.toByteArray())
    }
}
