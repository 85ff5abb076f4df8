/*
 * Declares the RSA operations: key access, export and rebuild of public keys, and encryption and
 * decryption of strings or of each JSON field. The companion factories are the entry point and
 * always return the RSA class.
 */
package pelderio.programs.kiinseapi.core.rsa.interfaces

import pelderio.programs.kiinseapi.core.rsa.RSA
import org.json.JSONObject
import java.math.BigInteger
import java.security.PrivateKey
import java.security.PublicKey

interface RSAProvider {

    fun generateKeys(): RSAProvider
    fun getPublicKey(): PublicKey
    fun getPrivateKey(): PrivateKey
    fun getPublicKeyJson(): JSONObject

    fun decrypt(string: String): String
    fun decrypt(json: JSONObject): JSONObject
    fun encrypt(string: String, publicKey: PublicKey): String
    fun encrypt(json: JSONObject, publicKey: PublicKey): JSONObject

    fun recreatePublicKey(jsonObject: JSONObject): PublicKey
    fun recreatePublicKey(exponent: String, modulus: String): PublicKey
    fun recreatePublicKey(exponent: BigInteger, modulus: BigInteger): PublicKey

    /**
     * Overloads are picked by the argument's static type; get() with no keys leaves generation to
     * the first key getter call.
     */
    companion object {
        fun get(): RSAProvider = RSA()
        fun get(publicKey: PublicKey): RSAProvider = RSA(publicKey)
        fun get(privateKey: PrivateKey): RSAProvider = RSA(privateKey)
        fun get(publicKey: PublicKey, privateKey: PrivateKey): RSAProvider = RSA(publicKey, privateKey)
    }

}
