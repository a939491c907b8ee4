// Stand-in for the adb library's exception, which no registry serves: the pairing port refused the code.
package moe.shizuku.manager.adb

class AdbInvalidPairingCodeException : Exception("invalid pairing code")
