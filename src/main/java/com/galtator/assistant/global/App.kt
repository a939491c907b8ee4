package com.galtator.assistant.global

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.galtator.adbshellhelperlib.AdbShellHelper

class App : Application() {
    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // utilcodex's own manifest provider is not merged into this app, so it is set up here.
        Utils.init(this)
        AdbShellHelper.init()
    }
}
