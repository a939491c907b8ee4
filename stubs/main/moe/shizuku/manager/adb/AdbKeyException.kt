// Stand-in for the adb library's exception, which no registry serves: the key can't be made or read.
package moe.shizuku.manager.adb

class AdbKeyException(cause: Throwable) : Exception(cause)
