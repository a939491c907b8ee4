/*
 * Process helpers that rename the current process by a reflective call, and kill a process
 * together with the child PIDs reported by VMOSProcessUtil.
 */
package com.galtator.system_api_service.utils

import com.galtator.system_api_service.ktx.logd
import java.lang.reflect.Field

object ProcessUtils {

    fun setProcessName(processName: String) {
        try {
            logd("set processName $processName")
            // setArgV0 is found by reflection and called as a static method, so the receiver is
            // null; any failure is only printed.
            android.os.Process::class.java.getMethod("setArgV0", String::class.java)
                .invoke(null, processName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 通过反射读取进程对象的pid字段来获取进程ID
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun getPid(process: Process?): Int {
        // 初始化pid为-1，表示进程ID未被获取到
        var pid = -1
        // 检查进程对象是否不为null
        process?.let {
            // 获取进程类中名为"pid"的字段
            val pidField: Field = it.javaClass.getDeclaredField("pid")
            // 设置字段可访问，以便获取其值
            pidField.isAccessible = true
            // 获取并赋值进程ID
            pid = pidField.getInt(process)
        }
        //  返回获取到的进程ID，进程为null时返回-1
        return pid
    }


    fun killProcessIncludeChildByPid(pid: Int) {
        // -1 is what getPid returns for a null process, so that case kills nothing.
        if (pid != -1) {
            // Children are listed before the parent is killed, then the parent is killed first and
            // each listed PID after it.
            val allChildPidByParent = VMOSProcessUtil.getAllChildPidByParent(pid)
            println("allChildPidByParent ${allChildPidByParent.joinToString(",")}")
            android.os.Process.killProcess(pid)
            allChildPidByParent.forEach {
                android.os.Process.killProcess(it)
            }
        }
    }
}
