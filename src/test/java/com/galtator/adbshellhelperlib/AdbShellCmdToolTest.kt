/*
 * Robolectric tests of AdbShellCmdTool against WirelessDebugging, which exposes a pairing port and
 * a connect port. The first test pairs with WirelessPairTool, using the same code the device was
 * opened with, then runs a shell line on the connect port and expects its output on the main
 * looper. The second test points at a port that nothing listens on.
 */
package com.galtator.adbshellhelperlib

import android.os.Looper
import com.galtator.assistant.waitUntil
import com.galtator.device.WirelessDebugging
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdbShellCmdToolTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun sendRunsTheCommandOnThePairedPhoneAndReturnsItsOutputOnTheMainThread() {
        WirelessDebugging("482913").use { phone ->
            var pairing: Pair<Boolean, String?>? = null
            WirelessPairTool(app).setCallback { ok, message, _ -> pairing = ok to message }.toPair("482913", phone.pairingPort)
            waitUntil { pairing != null }
            assertEquals(true to "无线调试配对成功", pairing)
            val output = StringBuilder()
            AdbShellCmdTool(app).setPort(phone.connectPort).setCallback { ok, result, _ ->
                assertTrue(ok && Looper.myLooper() == Looper.getMainLooper())
                output.append(result)
            }.send("echo paired; echo \$((6 * 7))")
            // Chunks are appended and compared as a whole: the shell prints paired, then expands
            // $((6 * 7)) to 42.
            waitUntil { output.toString() == "paired\n42\n" }
        }
    }

    @Test
    fun sendToAPortWithNothingListeningReportsTheError() {
        // Port 0 binds a free port; closing the socket right away leaves nothing listening there,
        // so the connection is refused.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        var answer: Pair<Boolean, Throwable?>? = null
        AdbShellCmdTool(app).setPort(port).setCallback { ok, _, error -> answer = ok to error }.send("echo unreachable")
        waitUntil { answer != null }
        assertEquals(false, answer!!.first)
        assertTrue(answer!!.second is ConnectException)
    }
}
