package com.galtator.system_api_client

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

class StringDecoder : ByteToMessageDecoder() {
    override fun decode(ctx: ChannelHandlerContext, input: ByteBuf, out: MutableList<Any>) {
        val bytes = ByteArray(input.readableBytes())
        input.readBytes(bytes)
        // Decodes with the platform default charset and no framing between messages.
        out.add(String(bytes))
    }
}
