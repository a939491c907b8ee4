/*
 * Adapts okdownload's DownloadListener1 to three callbacks: start, retry and connect events are
 * dropped, byte progress becomes a whole percent, and the end of the task becomes success or
 * failure.
 */
package com.galtator.assistant.net.download

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import java.io.File

/**
 * okdownload's listener cut down to the three outcomes the app shows; okdownload calls it on the
 * main thread.
 */
abstract class SimpleDownloadListener : DownloadListener1() {
    abstract fun onFail(cause: EndCause, realCause: Exception?)

    abstract fun onSuccess(file: File?)

    abstract fun onProgress(percentProgress: Int)

    override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {}

    override fun retry(task: DownloadTask, cause: ResumeFailedCause) {}

    override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {}

    override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
        // Integer percent: 50,000 of 200,000 bytes gives 25. A zero or unknown total reports
        // nothing, which also avoids dividing by zero.
        if (totalLength > 0) onProgress((currentOffset * 100 / totalLength).toInt())
    }

    override fun taskEnd(
        task: DownloadTask,
        cause: EndCause,
        realCause: Exception?,
        model: Listener1Assist.Listener1Model
    ) {
        // Only COMPLETED counts as success; a cancel, an error or any other cause goes to onFail
        // with its exception, if any.
        if (cause == EndCause.COMPLETED) onSuccess(task.file) else onFail(cause, realCause)
    }
}
