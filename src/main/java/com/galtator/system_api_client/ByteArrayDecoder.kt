package com.galtator.system_api_client

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

class ByteArrayDecoder : ByteToMessageDecoder() {
    /**
     * Emits all readable bytes as they arrive, with no framing between messages.
     */
    override fun decode(ctx: ChannelHandlerContext, bb: ByteBuf, out: MutableList<Any>) {
        val barr = ByteArray(bb.readableBytes())
        bb.readBytes(barr)
        out.add(barr)
    }
}
