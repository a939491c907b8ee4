package com.galtator.assistant.net.download

import com.liulishuo.okdownload.DownloadTask
import java.io.File

/**
 * One file download on okdownload: set the url, the folder and the file name, then start.
 */
class FileDownloadTask {
    private var listener: SimpleDownloadListener? = null
    private var url: String = ""
    private var fileDir: File? = null
    private var fileName: String? = null
    private var task: DownloadTask? = null

    fun setListener(listener: SimpleDownloadListener) {
        this.listener = listener
    }

    fun setUrl(url: String) {
        this.url = url
    }

    fun setFileDir(dir: File) {
        this.fileDir = dir
    }

    fun setFileName(name: String) {
        this.fileName = name
    }

    fun start() {
        task = DownloadTask.Builder(url, fileDir!!)
            .setFilename(fileName)
            // A file left by an earlier download is fetched again, not taken as it is.
            .setPassIfAlreadyCompleted(false)
            .build()
            .also { it.enqueue(listener) }
    }

    fun cancel() {
        task?.cancel()
    }
}
