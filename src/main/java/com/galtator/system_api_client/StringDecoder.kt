package com.galtator.system_api_client

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

class StringDecoder : ByteToMessageDecoder() {
    override fun decode(ctx: ChannelHandlerContext, bb: ByteBuf, out: MutableList<Any>) {
        val barr = ByteArray(bb.readableBytes())
        bb.readBytes(barr)
        // Decodes with the platform default charset and no framing between messages.
        val str = String(barr)
        out.add(str)
    }
}
