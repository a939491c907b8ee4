// Stand-in for the adb library's pairing client, which no registry serves. Over plain TCP: the
// pairing port sends a 32-byte nonce; the client answers with its public key (length, bytes) and
// an HMAC-SHA256, keyed by the six-digit code, of the nonce and that key; the port answers 1 when
// the code is right (and keeps the key for the connect port), 0 when it is wrong.
package moe.shizuku.manager.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AdbPairingClient(
    private val host: String,
    private val port: Int,
    private val pairCode: String,
    private val key: AdbKey
) : Closeable {
    private var socket: Socket? = null

    fun start(): Boolean {
        Socket(host, port).also { socket = it }.use { socket ->
            val input = DataInputStream(socket.getInputStream())
            val output = DataOutputStream(socket.getOutputStream())
            val nonce = ByteArray(32).also { input.readFully(it) }
            val mac = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(pairCode.toByteArray(), "HmacSHA256"))
                update(nonce)
                update(key.adbPublicKey)
            }
            output.writeInt(key.adbPublicKey.size)
            output.write(key.adbPublicKey)
            output.write(mac.doFinal())
            output.flush()
            if (input.read() != 1) throw AdbInvalidPairingCodeException()
            return true
        }
    }

    override fun close() {
        socket?.close()
    }
}
