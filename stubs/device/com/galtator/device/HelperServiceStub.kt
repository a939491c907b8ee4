// Stands in for the helper service on the phone (the privileged process the app's
// com.galtator.system_api_client clients talk to). It listens on 127.0.0.1 on the clients' four
// ports and speaks what they send, one JSON object a line: 22681 VMOSHelperClient, 21382
// ShellCmdSenderClient, 20001 SystemInfoClient, 20000 EventInjectClient. Commands it is sent run
// as real processes on this host; its answers come from what they do. start() / stop() it from a
// test; whoever drives it sets the stand-in phone's top activity.
package com.galtator.device

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class HelperServiceStub(private val version: String = "1") {
    /** The stand-in phone's top activity, class name to package name (port 20001). */
    @Volatile var topActivity: Pair<String, String>? = null

    /** When set, port 21382 answers a command's output as bare text, which is not the JSON the client reads. */
    @Volatile var rawShellReplies = false

    /** The InjectEventData lines taken on port 20000, in arrival order. */
    val injected = CopyOnWriteArrayList<JsonObject>()

    private val open = CopyOnWriteArrayList<Closeable>()
    private val gson = Gson()

    fun start() = apply {
        serve(22681, ::vmosHelper)
        serve(21382, ::shellCmd)
        serve(20001, ::systemInfo)
        serve(20000) { injected += obj(it); null }
    }

    fun stop() = open.forEach { it.close() }

    private fun serve(port: Int, answer: (String) -> String?) {
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        open += server
        thread(isDaemon = true, name = "helper-stub-$port") {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                open += socket
                thread(isDaemon = true) {
                    runCatching {
                        socket.use {
                            val lines = it.getInputStream().bufferedReader()
                            val out = it.getOutputStream()
                            // After an exit request closed the server, the connection ends too.
                            while (!server.isClosed) {
                                val line = lines.readLine() ?: break
                                if (line.isBlank()) continue
                                answer(line)?.let { a -> out.write("$a\n".toByteArray()); out.flush() }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun vmosHelper(line: String): String {
        var feature = 0
        return try {
            val req = obj(line)
            feature = req["feature"].asInt
            val dataJson = req["dataJson"]?.asString ?: ""
            val data = mutableMapOf<String, Any>()
            when (feature) {
                1 -> Unit
                2 -> obj(dataJson).let { data["pid"] = "${exec(it.list("cmdList")!!, it.list("envpList")).pid()}" }
                3 -> obj(dataJson).let { d ->
                    d.list("pidList")?.forEach { ProcessHandle.of(it.toLong()).ifPresent(ProcessHandle::destroy) }
                    val sh = d["stopShPath"].asString
                    if (sh.isNotEmpty()) check(exec(listOf("sh", sh), null).waitFor() == 0) { "$sh failed" }
                }
                4 -> obj(dataJson).let { d ->
                    val p = exec(d.list("cmdList")!!, d.list("envpList"))
                    if (d["onRunAsNoWaitNoExit"]?.asBoolean != true) p.waitFor()
                }
                5 -> data["cmdResult"] = output(exec(listOf("sh", "-c", dataJson), null))
                6 -> open.first { it is ServerSocket && it.localPort == 22681 }.close()
                7 -> data["version"] = version
                else -> error("unknown feature $feature")
            }
            gson.toJson(mapOf("code" to 0, "feature" to feature, "msg" to "ok", "data" to data))
        } catch (e: Exception) {
            gson.toJson(mapOf("code" to -1, "feature" to feature, "msg" to "$e"))
        }
    }

    private fun shellCmd(line: String): String = try {
        val req = obj(line)
        val p = exec(req.list("cmdList")!!, req.list("envpList"))
        val result = if (req["onRunAsNoWaitNoExit"]?.asBoolean == true) "" else output(p)
        if (rawShellReplies) result.trimEnd()
        else gson.toJson(mapOf("code" to 0, "msg" to "ok", "data" to mapOf("cmdResult" to result)))
    } catch (e: Exception) {
        gson.toJson(mapOf("code" to -1, "msg" to "$e"))
    }

    private fun systemInfo(line: String): String? {
        if (obj(line)["featureCode"]?.asInt != 1) return null
        val top = topActivity?.let { mapOf("className" to it.first, "pkgName" to it.second) }
        return gson.toJson(mapOf("featureCode" to 1, "data" to top))
    }

    private fun obj(json: String) = JsonParser.parseString(json).asJsonObject

    private fun JsonObject.list(key: String) = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }

    /** Runs cmd; envp, as in Runtime.exec, replaces the whole environment when given. */
    private fun exec(cmd: List<String>, envp: List<String>?): Process = ProcessBuilder(cmd).redirectErrorStream(true)
        .apply { envp?.let { environment().clear(); it.forEach { e -> environment()[e.substringBefore('=')] = e.substringAfter('=') } } }
        .start()

    private fun output(p: Process) = p.inputStream.bufferedReader().readText().also { p.waitFor() }
}
