/*
 * Holds an RSA key pair in memory and uses it for OAEP (SHA-256, MGF1) encryption of strings and
 * of each value of a flat JSON object, with Base64 text as the ciphertext form. Keys come from a
 * constructor, or a 2048-bit pair is generated on the first getter call when no key is held. The
 * public key can be exported as exponent and modulus in JSON and rebuilt from those numbers, so a
 * peer can encrypt to this instance. Failures from the Java cryptography calls are rethrown as
 * RSAException with an internal server error status.
 */
package pelderio.programs.kiinseapi.core.rsa

import io.micronaut.http.HttpStatus.INTERNAL_SERVER_ERROR
import pelderio.programs.kiinseapi.core.exceptions.RSAException
import pelderio.programs.kiinseapi.core.rsa.enums.KeyType
import pelderio.programs.kiinseapi.core.rsa.enums.KeyType.PRIVATE
import pelderio.programs.kiinseapi.core.rsa.enums.KeyType.PUBLIC
import pelderio.programs.kiinseapi.core.rsa.interfaces.RSAProvider
import org.apache.commons.codec.binary.Base64.decodeBase64
import org.apache.commons.codec.binary.Base64.encodeBase64String
import org.json.JSONObject
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.EnumMap
import javax.crypto.Cipher
import javax.crypto.Cipher.DECRYPT_MODE
import javax.crypto.Cipher.ENCRYPT_MODE

class RSA: RSAProvider {

    /**
     * A KeyType with no entry means that half of the pair is not held.
     */
    private val keys: MutableMap<KeyType, Key> = EnumMap(KeyType::class.java)

    constructor()

    constructor(publicKey: PublicKey) {
        keys[PUBLIC] = publicKey
    }

    constructor(privateKey: PrivateKey) {
        keys[PRIVATE] = privateKey
    }

    constructor(publicKey: PublicKey, privateKey: PrivateKey) {
        keys[PUBLIC] = publicKey
        keys[PRIVATE] = privateKey
    }

    /**
     * Replaces both entries, so any key pair passed to a constructor is discarded; returns this so
     * calls can be chained.
     */
    override fun generateKeys(): RSAProvider {
        try {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048)
            val keyPair = generator.generateKeyPair()
            keys[PRIVATE] = keyPair.private
            keys[PUBLIC] = keyPair.public
            return this
        } catch (e: Exception) {
            throw RSAException(INTERNAL_SERVER_ERROR, e)
        }
    }

    override fun getPublicKey(): PublicKey {
        // Keys are generated only when the map is empty, so an instance built with just a private
        // key throws here instead of generating.
        if (keys.isEmpty()) generateKeys()
        return keys[PUBLIC] as? PublicKey ?: throw RSAException(INTERNAL_SERVER_ERROR, IllegalStateException("No public key"))
    }

    override fun getPrivateKey(): PrivateKey {
        if (keys.isEmpty()) generateKeys()
        return keys[PRIVATE] as? PrivateKey ?: throw RSAException(INTERNAL_SERVER_ERROR, IllegalStateException("No private key"))
    }

    override fun getPublicKeyJson(): JSONObject {
        // The cast holds for generated keys and for keys rebuilt by recreatePublicKey, since both
        // are RSA keys.
        val publicKey = getPublicKey() as RSAPublicKey
        val json = JSONObject()
        json.put("exponent", publicKey.publicExponent)
        json.put("modulus", publicKey.modulus)
        return json
    }

    override fun decrypt(string: String): String {
        try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            // Unlike the getters, this reads the map directly and never generates keys.
            cipher.init(DECRYPT_MODE, keys[PRIVATE])
            // Kotlin's String(ByteArray) and toByteArray both use UTF-8, so text round-trips with
            // encrypt.
            return String(cipher.doFinal(decodeBase64(string)))
        }
        catch (e: Exception) {
            throw RSAException(INTERNAL_SERVER_ERROR, e)
        }
    }

    override fun decrypt(json: JSONObject): JSONObject {
        val decrypted = JSONObject()
        for (key in json.keySet()) {
            // Every value is turned into text first, so numbers or nested objects are treated as
            // Base64 ciphertext.
            val string = json[key].toString()
            try {
                decrypted.put(key, decrypt(string))
            } catch (e: RSAException) {
                // Values that cannot be decrypted are kept as they are
                decrypted.put(key, string)
            }
        }
        return decrypted
    }

    override fun encrypt(string: String, publicKey: PublicKey): String {
        try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            cipher.init(ENCRYPT_MODE, publicKey)
            // With a 2048-bit key, OAEP with SHA-256 allows at most 256 − 2×32 − 2 = 190 plaintext
            // bytes; longer input makes doFinal throw, which surfaces as RSAException.
            return encodeBase64String(cipher.doFinal(string.toByteArray()))
        }
        catch (e: Exception) {
            throw RSAException(INTERNAL_SERVER_ERROR, e)
        }
    }

    override fun encrypt(json: JSONObject, publicKey: PublicKey): JSONObject {
        val encrypted = JSONObject()
        for (key in json.keySet()) {
            // Unlike decrypt(json), one value that fails to encrypt aborts the whole object.
            encrypted.put(key, encrypt(json[key].toString(), publicKey))
        }
        return encrypted
    }

    override fun recreatePublicKey(jsonObject: JSONObject): PublicKey {
        return try {
            // Reads the same "exponent" and "modulus" keys that getPublicKeyJson writes; toString
            // accepts them as JSON numbers or as strings.
            recreatePublicKey(BigInteger(jsonObject.get("exponent").toString()), BigInteger(jsonObject.get("modulus").toString()))
        } catch (e: Exception) {
            throw RSAException(INTERNAL_SERVER_ERROR, e)
        }
    }

    override fun recreatePublicKey(exponent: String, modulus: String): PublicKey {
        return try {
            recreatePublicKey(BigInteger(exponent), BigInteger(modulus))
        } catch (e: Exception) {
            throw RSAException(INTERNAL_SERVER_ERROR, e)
        }
    }

    override fun recreatePublicKey(exponent: BigInteger, modulus: BigInteger): PublicKey {
        try {
            // RSAPublicKeySpec takes the modulus first, the reverse of this method's parameter
            // order.
            return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, exponent))
        } catch (e: Exception) {
            throw RSAException(INTERNAL_SERVER_ERROR, e)
        }
    }
}
