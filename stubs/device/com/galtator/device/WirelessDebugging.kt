// Stands in for the phone's wireless debugging (Developer options > Wireless debugging), which a
// plain JVM has not. It opens a pairing port and a connect port on 127.0.0.1 and announces them as
// _adb-tls-pairing._tcp and _adb-tls-connect._tcp through the app's NsdManager (Robolectric's
// ShadowNsdManager holds the discovery and resolve listeners the app registered). It speaks what
// moe.shizuku.manager.adb's AdbPairingClient and AdbClient speak: the pairing port checks the
// client's proof of the six-digit code that whoever drives it chose (as a phone shows it) and keeps
// its key; the connect port lets in only those keys, runs each "shell:" command with `sh -c` on
// this machine and streams its output back.
package com.galtator.device

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import moe.shizuku.manager.adb.AdbClient.Companion.A_AUTH
import moe.shizuku.manager.adb.AdbClient.Companion.A_CLSE
import moe.shizuku.manager.adb.AdbClient.Companion.A_CNXN
import moe.shizuku.manager.adb.AdbClient.Companion.A_OKAY
import moe.shizuku.manager.adb.AdbClient.Companion.A_OPEN
import moe.shizuku.manager.adb.AdbClient.Companion.A_VERSION
import moe.shizuku.manager.adb.AdbClient.Companion.A_WRTE
import moe.shizuku.manager.adb.AdbClient.Companion.ADB_AUTH_SIGNATURE
import moe.shizuku.manager.adb.AdbClient.Companion.ADB_AUTH_TOKEN
import moe.shizuku.manager.adb.AdbClient.Companion.MAX_DATA
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WirelessDebugging(private val pairingCode: String) : Closeable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val pairingServer = ServerSocket(0, 50, loopback)
    private val connectServer = ServerSocket(0, 50, loopback)
    val pairingPort = pairingServer.localPort
    val connectPort = connectServer.localPort

    /** The keys that paired, as their clients handed them over ("base64(X.509) name\0"). */
    val pairedKeys = CopyOnWriteArrayList<String>()

    /** Each shell command run, in the order they came. */
    val shellCommands = CopyOnWriteArrayList<String>()

    @Volatile
    private var open = true
    private val main = Handler(Looper.getMainLooper())
    private val served = HashSet<Any>() // discovery and resolve listeners answered (main thread)

    init {
        serve(pairingServer, ::pair)
        serve(connectServer, ::session)
        // Like mDNS, it answers whichever discovery is running, on the main thread that the
        // shadow's maps belong to.
        thread(isDaemon = true) {
            while (open) {
                main.post(::announce)
                Thread.sleep(50)
            }
        }
    }

    override fun close() {
        open = false
        pairingServer.close()
        connectServer.close()
    }

    private fun announce() {
        if (!open) return
        val nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))
        for ((type, port) in listOf(PAIRING to pairingPort, CONNECT to connectPort)) {
            val info = NsdServiceInfo().apply { serviceName = "adb-stand-in"; serviceType = type }
            nsd.getDiscoveryListeners(type).orEmpty().filter(served::add).forEach { it.onServiceFound(info) }
            nsd.getResolveListeners(info).orEmpty().filter(served::add).forEach {
                it.onServiceResolved(NsdServiceInfo().apply {
                    serviceName = info.serviceName
                    serviceType = type
                    host = loopback
                    this.port = port
                })
            }
        }
    }

    private fun serve(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (open) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { socket.use { runCatching { handle(it) } } }
        }
    }

    // Nonce out; key length, key and HMAC-SHA256(code; nonce || key) in; 1 if the HMAC is right.
    private fun pair(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
        output.write(nonce)
        output.flush()
        val key = ByteArray(input.readInt()).also(input::readFully)
        val proof = ByteArray(32).also(input::readFully)
        val mac = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(pairingCode.toByteArray(), "HmacSHA256"))
            update(nonce)
            doFinal(key)
        }
        val right = MessageDigest.isEqual(mac, proof)
        if (right) pairedKeys.add(String(key))
        output.write(if (right) 1 else 0)
        output.flush()
    }

    private class Message(val command: Int, val arg0: Int, val data: ByteArray)

    private fun session(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        fun write(command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
            val buffer = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
                .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(data)
            socket.getOutputStream().apply { write(buffer.array()); flush() }
        }
        fun read(): Message {
            val header = ByteBuffer.wrap(ByteArray(24).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.int
            val arg0 = header.int
            header.int
            return Message(command, arg0, ByteArray(header.int).also(input::readFully))
        }

        if (read().command != A_CNXN) return
        val token = ByteArray(20).also(SecureRandom()::nextBytes)
        write(A_AUTH, ADB_AUTH_TOKEN, 0, token)
        val auth = read()
        if (auth.command != A_AUTH || auth.arg0 != ADB_AUTH_SIGNATURE ||
            pairedKeys.none { verifies(it, token, auth.data) }
        ) return
        write(A_CNXN, A_VERSION, MAX_DATA, "device::\u0000".toByteArray())
        var lastId = 0
        while (true) {
            val request = read() // ends with the connection
            if (request.command != A_OPEN) continue // the client's OKAY and CLSE
            val service = String(request.data).trimEnd('\u0000')
            if (!service.startsWith("shell:")) {
                write(A_CLSE, 0, request.arg0)
                continue
            }
            val id = ++lastId
            val command = service.removePrefix("shell:")
            shellCommands.add(command)
            write(A_OKAY, id, request.arg0)
            val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
            val buffer = ByteArray(MAX_DATA)
            process.inputStream.use { output ->
                while (true) {
                    val n = output.read(buffer)
                    if (n < 0) break
                    write(A_WRTE, id, request.arg0, buffer.copyOf(n))
                    read() // the client's OKAY
                }
            }
            process.waitFor()
            write(A_CLSE, id, request.arg0)
        }
    }

    private fun verifies(key: String, token: ByteArray, signature: ByteArray) = runCatching {
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key.substringBefore(' '))))
        Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update(token)
            verify(signature)
        }
    }.getOrDefault(false)

    private companion object {
        const val PAIRING = "_adb-tls-pairing._tcp"
        const val CONNECT = "_adb-tls-connect._tcp"
    }
}
