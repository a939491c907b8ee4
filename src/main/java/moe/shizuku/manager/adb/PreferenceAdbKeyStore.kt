/*
 * Stores one ADB key as Base64 text without line breaks under a single preference entry, and
 * decodes it on read.
 */
package moe.shizuku.manager.adb

import android.content.SharedPreferences
import android.util.Base64

class PreferenceAdbKeyStore(private val preference: SharedPreferences) : AdbKeyStore {
    override fun put(bytes: ByteArray) {
        preference.edit().putString(preferenceKey, String(Base64.encode(bytes, Base64.NO_WRAP))).apply()
    }
    override fun get(): ByteArray? {
        // A missing entry gives null instead of decoding an absent string.
        if (!preference.contains(preferenceKey)) return null
        return Base64.decode(preference.getString(preferenceKey, null), Base64.NO_WRAP)
    }
    private val preferenceKey: String = "adbkey"
}
