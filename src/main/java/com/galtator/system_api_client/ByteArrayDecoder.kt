package com.galtator.system_api_client

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

class ByteArrayDecoder : ByteToMessageDecoder() {
    /**
     * Emits all readable bytes as they arrive, with no framing between messages.
     */
    override fun decode(ctx: ChannelHandlerContext, input: ByteBuf, out: MutableList<Any>) {
        val bytes = ByteArray(input.readableBytes())
        input.readBytes(bytes)
        out.add(bytes)
    }
}
