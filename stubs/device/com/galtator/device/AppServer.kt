// Stands in for the app's HTTP server, on 127.0.0.1 at the port of the app's base URL
// (R.string.base_url, read at run time). Given an apk (or none) with its version name, code and
// update text, it answers GET app/update with them and, when it has the apk, a download URL on
// itself; it serves that apk (GET or HEAD, honouring a byte Range) and keeps each body posted to
// activation/feedback. Anything else is a 404.
package com.galtator.device

import com.galtator.assistant.R
import com.galtator.assistant.global.App
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class AppServer(
    private val apk: ByteArray? = null,
    private val versionName: String = "",
    private val versionCode: Int = 0,
    private val updateContent: String = "",
) : AutoCloseable {
    private val base = URI(App.instance.getString(R.string.base_url))
    private val apkUri = base.resolve("apk/${versionName}_$versionCode.apk")

    /** The feedback bodies posted so far, in order. */
    val feedback = CopyOnWriteArrayList<JsonObject>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", base.port), 0).apply {
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            path == base.resolve("app/update").path && method == "GET" -> {
                val info = mapOf(
                    "versionName" to versionName, "versionCode" to versionCode,
                    "downloadUrl" to apk?.let { apkUri.toString() }, "updateContent" to updateContent,
                )
                ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                send(ex, 200, Gson().toJson(info).toByteArray())
            }
            path == base.resolve("activation/feedback").path && method == "POST" -> {
                feedback.add(JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject)
                send(ex, 200)
            }
            apk != null && path == apkUri.path && (method == "GET" || method == "HEAD") -> sendApk(ex, apk)
            else -> send(ex, 404)
        }
    }

    private fun sendApk(ex: HttpExchange, apk: ByteArray) {
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it) }
            ?: return send(ex, 200, apk)
        val from = range.groupValues[1].toInt()
        val to = minOf(range.groupValues[2].toIntOrNull() ?: apk.lastIndex, apk.lastIndex)
        if (from > to) {
            ex.responseHeaders.set("Content-Range", "bytes */${apk.size}")
            return send(ex, 416)
        }
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${apk.size}")
        send(ex, 206, apk.copyOfRange(from, to + 1))
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray = ByteArray(0)) {
        val head = ex.requestMethod == "HEAD"
        // The JDK server leaves Content-Length out of a HEAD reply; it is given here under its key.
        if (head) ex.responseHeaders.set("Content-length", body.size.toString())
        ex.sendResponseHeaders(code, if (head || body.isEmpty()) -1 else body.size.toLong())
        if (!head) ex.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
