// Stand-in for the adb library's key store interface, which no registry serves: keeps the
// private key's bytes.
package moe.shizuku.manager.adb

interface AdbKeyStore {
    fun put(bytes: ByteArray)

    fun get(): ByteArray?
}
