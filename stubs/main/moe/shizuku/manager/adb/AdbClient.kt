// Stand-in for the adb library's client, which no registry serves: adb's message framing (a
// 24-byte little-endian header: command, arg0, arg1, data length, data checksum, command's
// complement; then the data) over plain TCP, with CNXN, AUTH by a signed token, and a "shell:"
// stream of OPEN, WRTE, OKAY and CLSE.
package moe.shizuku.manager.adb

import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AdbClient(private val host: String, private val port: Int, private val key: AdbKey) {
    private lateinit var socket: Socket
    private lateinit var input: DataInputStream

    fun connect() {
        socket = Socket(host, port)
        input = DataInputStream(socket.getInputStream())
        write(A_CNXN, A_VERSION, MAX_DATA, "host::\u0000".toByteArray())
        var message = read()
        // This stub answers only an AUTH token request: Shizuku's client also answers an STLS
        // request by moving the socket to TLS with the key, and sends its public key when its
        // signature is refused.
        if (message.command == A_AUTH && message.arg0 == ADB_AUTH_TOKEN) {
            write(A_AUTH, ADB_AUTH_SIGNATURE, 0, key.sign(message.data))
            message = read()
        }
        if (message.command != A_CNXN) throw IOException("adb connection not authorized")
    }

    fun shellCommand(command: String, listener: ((ByteArray) -> Unit)?) {
        val localId = 1
        write(A_OPEN, localId, 0, "shell:$command\u0000".toByteArray())
        var message = read()
        if (message.command != A_OKAY) throw IOException("adb refused the shell stream")
        val remoteId = message.arg0
        while (true) {
            message = read()
            when (message.command) {
                A_WRTE -> {
                    if (message.data.isNotEmpty()) listener?.invoke(message.data)
                    write(A_OKAY, localId, remoteId, ByteArray(0))
                }
                A_CLSE -> {
                    write(A_CLSE, localId, remoteId, ByteArray(0))
                    return
                }
            }
        }
    }

    fun close() {
        if (::socket.isInitialized) socket.close()
    }

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private fun write(command: Int, arg0: Int, arg1: Int, data: ByteArray) {
        val buffer = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(data)
        socket.getOutputStream().apply { write(buffer.array()); flush() }
    }

    private fun read(): Message {
        val header = ByteArray(24).also { input.readFully(it) }
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = buffer.int
        val arg0 = buffer.int
        val arg1 = buffer.int
        val data = ByteArray(buffer.int).also { input.readFully(it) }
        return Message(command, arg0, arg1, data)
    }

    companion object {
        const val A_CNXN = 0x4e584e43
        const val A_AUTH = 0x48545541
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_CLSE = 0x45534c43
        const val A_WRTE = 0x45545257
        const val A_VERSION = 0x01000000
        const val MAX_DATA = 4096
        const val ADB_AUTH_TOKEN = 1
        const val ADB_AUTH_SIGNATURE = 2
    }
}
