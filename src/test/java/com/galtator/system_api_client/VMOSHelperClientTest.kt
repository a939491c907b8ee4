/*
 * Exercises VMOSHelperClient against a HelperServiceStub that reports version 7.1. One callback
 * appends each connect outcome to connects and keeps the last answer per feature in answers.
 * connect runs client.connect on its own thread and waits for an outcome. answer waits for a
 * feature's answer and takes it out. The stub is started inside each test, so a test can first
 * connect while nothing is listening.
 */
package com.galtator.system_api_client

import com.galtator.assistant.waitUntil
import com.galtator.device.HelperServiceStub
import com.galtator.system_api_client.bean.vmoshelper.StartVmReqData
import com.galtator.system_api_client.const_.VMOSHelperFeature.Companion.EXIT_SERVICE
import com.galtator.system_api_client.const_.VMOSHelperFeature.Companion.GET_VERSION
import com.galtator.system_api_client.const_.VMOSHelperFeature.Companion.SEND_SHELL_CMD
import com.galtator.system_api_client.const_.VMOSHelperFeature.Companion.START_VM
import com.galtator.system_api_client.const_.VMOSHelperFeature.Companion.STOP_VM
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class VMOSHelperClientTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Not started yet, so each test chooses when the service is listening.
     */
    private val stub = HelperServiceStub("7.1")
    private val client = VMOSHelperClient()
    private val connects = mutableListOf<Boolean>()

    /** feature to (code, data or msg), last answer per feature. */
    private val answers = mutableMapOf<Int, Pair<Int, String?>>()

    init {
        client.callback = object : VMOSHelperClient.Callback {
            override fun onConnectResponse(succeed: Boolean) { connects += succeed }
            override fun onFeatureRespSuccess(feature: Int, dataJson: String?) { answers[feature] = 0 to dataJson }
            override fun onFeatureRespFail(feature: Int, code: Int, msg: String) { answers[feature] = code to msg }
        }
    }

    @After
    fun tearDown() {
        client.close()
        stub.stop()
    }

    private fun connect() {
        thread { client.connect() }
        waitUntil { connects.isNotEmpty() }
    }

    private fun answer(feature: Int): Pair<Int, String?> {
        waitUntil { feature in answers }
        // Taking the answer out means a later request for the same feature waits for a fresh
        // answer.
        return answers.remove(feature)!!
    }

    @Test
    fun startsAndStopsAVmRunsShellAndExits() {
        stub.start()
        connect()
        assertEquals(listOf(true), connects)

        // Starts the VM as a sleep 30 process, and the answer data carries its pid.
        client.reqStartVM(StartVmReqData("vm", listOf("sleep", "30"), null))
        val pid = client.parseStartVmRespData(answer(START_VM).second!!).pid.toLong()
        // Confirms the pid belongs to a live sleep process on this host.
        assertTrue(ProcessHandle.of(pid).get().info().command().get().endsWith("sleep"))
        val done = File(tmp.root, "stopped")
        // The stop script only creates a marker file at a quoted path, so whether it ran can be
        // seen.
        val stopSh = tmp.newFile("stop.sh").apply { writeText("touch '$done'\n") }
        client.reqStopVM(listOf("$pid"), stopSh.path)
        assertEquals(0, answer(STOP_VM).first)
        // Stopping is confirmed by the process vanishing and the marker existing, not only by code
        // 0.
        waitUntil { !ProcessHandle.of(pid).isPresent }
        assertTrue(done.exists())

        // Escaped so the shell computes 6 * 7, and the result field reads "42\n".
        client.reqSendShellCmd("echo \$((6 * 7))")
        assertEquals("42\n", JSONObject(answer(SEND_SHELL_CMD).second!!).getString("cmdResult"))
        client.getVersion()
        assertEquals("7.1", JSONObject(answer(GET_VERSION).second!!).getString("version"))
        client.reqServiceExit()
        // Exit answers code 0 with an empty JSON object.
        assertEquals(0 to "{}", answer(EXIT_SERVICE))
        // The service stopped serving, so the connection ends and connect reports it.
        waitUntil { connects == listOf(true, false) }
    }

    @Test
    fun failuresReachTheCallback() {
        // Nothing listens yet, so connect must report false.
        connect()
        assertEquals("no service", listOf(false), connects)

        stub.start()
        // Cleared so the wait inside connect waits for this new attempt's outcome.
        connects.clear()
        connect()
        client.reqStartVM(StartVmReqData("vm", listOf("/no/such/vm"), null))
        val (code, msg) = answer(START_VM)
        // A missing binary fails with code -1 and a message naming it.
        assertEquals(-1, code)
        assertTrue(msg!!, msg.contains("/no/such/vm"))
    }
}
