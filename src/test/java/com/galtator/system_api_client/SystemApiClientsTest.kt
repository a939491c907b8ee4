/*
 * Each test gets its own HelperServiceStub, and connected prepares a client against it. connected
 * adds the client to the list to close, calls connect on its own thread, and waits for isOpen
 * rather than for connect to return. Each test then sends one request and polls until a callback
 * or the stub has recorded the outcome. Shell results arrive as pairs of code and text, with 0 for
 * success, so successes and failures sit in one list in order.
 */
package com.galtator.system_api_client

import android.view.MotionEvent
import com.galtator.assistant.waitUntil
import com.galtator.device.HelperServiceStub
import com.galtator.system_api_client.bean.InjectEventData
import com.galtator.system_api_client.bean.MotionEventBean
import com.galtator.system_api_client.bean.PointerCoordsBean
import com.galtator.system_api_client.bean.PointerPropertiesBean
import com.galtator.system_api_client.bean.ShellCmdSenderReqParams
import com.galtator.system_api_client.bean.SystemInfoReqParams
import com.galtator.system_api_client.bean.TopActivityInfo
import com.galtator.system_api_client.const_.SYS_INFO_FEATURE_TOP_ACTIVITY
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/** ShellCmdSenderClient, SystemInfoClient and EventInjectClient against the stand-in helper service. */
@RunWith(RobolectricTestRunner::class)
class SystemApiClientsTest {
    /**
     * Started in the property initializer, so each test instance has its own running service.
     */
    private val stub = HelperServiceStub().start()
    private val clients = mutableListOf<BaseSystemApiClient>()

    @After
    fun tearDown() {
        // Clients close before the stub stops, so no connection is left open when the service goes
        // away.
        clients.forEach { it.close() }
        stub.stop()
    }

    private fun <C : BaseSystemApiClient> connected(client: C) = client.also {
        clients += it
        thread { it.connect() }
        waitUntil { it.isOpen() }
    }

    /** Results as (code, cmdResult or msg), code 0 for success. */
    private fun shellClient(results: MutableList<Pair<Int, String>>) = connected(ShellCmdSenderClient().apply {
        callback = object : ShellCmdSenderClient.Callback {
            override fun onConnectResponse(isSuccess: Boolean) {}
            override fun onSendCmdSuccess(cmdResult: String) { results += 0 to cmdResult }
            override fun onSendCmdFail(code: Int, msg: String) { results += code to msg }
        }
    })

    /**
     * Builds request params from the command words and an optional environment, leaving the first
     * two fields null.
     */
    private fun cmd(vararg cmd: String, envp: List<String>? = null) = ShellCmdSenderReqParams(null, null, cmd.toList(), envp)

    @Test
    fun shellCommandAnswersItsOutput() {
        val results = mutableListOf<Pair<Int, String>>()
        // The dollar is escaped so that the shell, not Kotlin, expands GREETING from envp. The
        // output keeps echo's trailing newline.
        shellClient(results).sendCmd(cmd("sh", "-c", "echo \$GREETING", envp = listOf("GREETING=hi")))
        waitUntil { results.isNotEmpty() }
        assertEquals(listOf(0 to "hi\n"), results)
    }

    @Test
    fun shellFailuresReachOnSendCmdFail() {
        val results = mutableListOf<Pair<Int, String>>()
        val client = shellClient(results)
        // A missing executable reaches onSendCmdFail with code -1 and a message naming the path.
        client.sendCmd(cmd("/no/such/cmd"))
        waitUntil { results.size == 1 }
        assertEquals(-1, results[0].first)
        assertTrue(results[0].second, results[0].second.contains("/no/such/cmd"))

        // After this switch the stub's replies make the client report code 1 instead of a result.
        stub.rawShellReplies = true
        client.sendCmd(cmd("echo", "hi"))
        waitUntil { results.size == 2 }
        assertEquals("a reply it cannot parse", 1, results[1].first)
    }

    @Test
    fun systemInfoReportsTheTopActivity() {
        stub.topActivity = "com.example.MainActivity" to "com.example"
        var got: TopActivityInfo? = null
        // SystemInfoClient is an object, so its callback is shared and must be set before
        // connecting.
        SystemInfoClient.respCallback = object : SystemInfoClient.RespCallback {
            override fun onTopActivityInfoCallback(info: TopActivityInfo) { got = info }
        }
        // Asks for the top activity with an empty argument, and the stub answers with the pair set
        // above.
        connected(SystemInfoClient).sendMsgToServer(SystemInfoReqParams(SYS_INFO_FEATURE_TOP_ACTIVITY, ""))
        waitUntil { got != null }
        assertEquals(TopActivityInfo("com.example.MainActivity", "com.example"), got)
    }

    @Test
    fun injectedEventArrivesWhole() {
        // A single-pointer ACTION_DOWN at (120, 340) with down time 10 and event time 12.
        val event = InjectEventData(MotionEventBean(10L, 12L, MotionEvent.ACTION_DOWN, 1,
            arrayOf(PointerPropertiesBean(0)), arrayOf(PointerCoordsBean(x = 120f, y = 340f))), 1)
        val json = Gson().toJson(event)
        // Raw bytes with a trailing newline are written. The stub must record the same JSON tree,
        // compared parsed, so whitespace and key order do not matter.
        connected(EventInjectClient).writeAndFlush("$json\n".toByteArray())
        waitUntil { stub.injected.isNotEmpty() }
        assertEquals(listOf(JsonParser.parseString(json)), stub.injected)
    }
}
