// Stand-in for the adb library's key, which no registry serves: an RSA key made on first use
// and kept through the store, that signs adb's AUTH tokens.
package moe.shizuku.manager.adb

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec

class AdbKey(adbKeyStore: AdbKeyStore, name: String) {
    private val privateKey: RSAPrivateCrtKey

    /** The public key as adb hands it over: base64 of its X.509 form, a space, the name, a NUL. */
    val adbPublicKey: ByteArray

    init {
        try {
            val stored = adbKeyStore.get()
            privateKey = if (stored != null) {
                KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(stored)) as RSAPrivateCrtKey
            } else {
                val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
                (generator.generateKeyPair().private as RSAPrivateCrtKey).also { adbKeyStore.put(it.encoded) }
            }
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(RSAPublicKeySpec(privateKey.modulus, privateKey.publicExponent))
            adbPublicKey = "${Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)} $name\u0000".toByteArray()
        } catch (e: Exception) {
            throw AdbKeyException(e)
        }
    }

    fun sign(data: ByteArray): ByteArray = Signature.getInstance("SHA256withRSA").run {
        initSign(privateKey)
        update(data)
        sign()
    }
}
