/*
 * Starts real host processes with ProcessBuilder and checks ProcessUtils and VMOSProcessUtil
 * against them. The checks cover pid lookup, the parent pid, /proc status fields, the processes of
 * one uid, the descendant tree, killing, and the kernel version number. Each started process is
 * kept in started and destroyed with its descendants after the test.
 */
package com.galtator.system_api_service.utils

import com.galtator.assistant.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess
import java.nio.file.Files
import java.nio.file.Paths

/** ProcessUtils and VMOSProcessUtil on this host's real /proc. */
@RunWith(RobolectricTestRunner::class)
class ProcessUtilsTest {
    private val started = mutableListOf<Process>()
    /**
     * The owner of /proc/self is the host uid, which is also the uid of the processes this test
     * starts.
     */
    private val uid = Files.getAttribute(Paths.get("/proc/self"), "unix:uid") as Int

    private fun start(vararg cmd: String) = ProcessBuilder(*cmd).start().also { started += it }

    /**
     * Descendants are destroyed before the parent, so the sleeps under sh do not outlive the test.
     */
    @After
    fun tearDown() = started.forEach { p -> p.descendants().forEach { it.destroy() }; p.destroy() }

    @Test
    fun readsAStartedProcessFromProc() {
        val p = start("sleep", "30")
        val pid = ProcessUtils.getPid(p)
        assertEquals(p.pid(), pid.toLong())
        assertEquals("${ProcessHandle.current().pid()}", VMOSProcessUtil.getPpidByPid("$pid"))
        assertEquals("sleep", VMOSProcessUtil.getProcStatusByKey(pid, "Name:"))
        val mine = VMOSProcessUtil.getNativeProcessesByUid(uid).single { it.pid == pid }
        // The name holds the command words joined by a NUL character, so sleep and 30 are both
        // present.
        assertEquals("sleep\u000030", mine.processName)
        // A null process gives -1.
        assertEquals(-1, ProcessUtils.getPid(null))
    }

    @Test
    fun killsAProcessWithItsDescendants() {
        // Two nested shells each start a child in the background and wait, which leaves a child
        // shell and a grandchild sleep under p.
        val p = start("sh", "-c", "sh -c 'sleep 30 & wait' & wait")
        val pid = ProcessUtils.getPid(p)
        // Robolectric's myUid() is a random app uid (10000..19999), not this host's uid.
        ShadowProcess.setUid(uid)
        // Waits because the inner shell and its sleep appear only some time after p has started.
        waitUntil { VMOSProcessUtil.getAllChildPidByParent(pid).size == 2 }
        val child = p.children().findFirst().get()
        val grandchild = child.children().findFirst().get()
        assertEquals(listOf(child.pid(), grandchild.pid()), VMOSProcessUtil.getAllChildPidByParent(pid).map { it.toLong() })
        ProcessUtils.killProcessIncludeChildByPid(pid)
        // Robolectric's killProcess only records the pid; it signals nothing on the host.
        assertTrue(listOf(pid.toLong(), child.pid(), grandchild.pid()).all { ShadowProcess.wasKilled(it.toInt()) })
    }

    @Test
    fun formatsTheKernelVersion() {
        // Major and minor are the leading digits of the first two parts, so 5.15.0-91 gives 5 and
        // 15, which is 515.
        val (major, minor) = System.getProperty("os.version").split(".").map { it.takeWhile(Char::isDigit).toInt() }
        assertEquals(major * 100 + minor, VMOSProcessUtil.getFormattedKernelVersion())
        // setProperty returns the old value, which is restored in finally so that later tests see
        // the host's version.
        val real = System.setProperty("os.version", "6")
        try {
            assertEquals(100, VMOSProcessUtil.getFormattedKernelVersion())
        } finally {
            System.setProperty("os.version", real)
        }
    }
}
