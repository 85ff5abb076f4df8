/*
 * Checks RSAProvider against one shared server key pair. It covers key size, providers built from
 * given keys, string and JSON round trips, and rebuilding the public key from its parts. It also
 * checks that every failure surfaces as RSAException. Most tests encrypt with a fresh provider and
 * decrypt with the key owner.
 */
package pelderio.programs.kiinseapi.core.rsa

import io.micronaut.http.HttpStatus.INTERNAL_SERVER_ERROR
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import pelderio.programs.kiinseapi.core.exceptions.RSAException
import pelderio.programs.kiinseapi.core.rsa.interfaces.RSAProvider
import java.math.BigInteger
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64

class RSATest {

    companion object {
        /**
         * Built once so all tests share a single 2048-bit key pair.
         */
        private val server = RSAProvider.get().generateKeys()
    }

    @Test
    fun generatesA2048BitKeyPair() {
        val provider = RSAProvider.get()
        // generateKeys returns the provider itself, so calls can be chained as in the companion
        // object.
        assertSame(provider, provider.generateKeys())
        assertEquals(2048, (provider.getPublicKey() as RSAPublicKey).modulus.bitLength())
        assertEquals(2048, (RSAProvider.get().getPrivateKey() as RSAPrivateKey).modulus.bitLength())
        // A provider never given generateKeys is still expected to hand out a usable key pair on
        // first use.
        val lazy = RSAProvider.get()
        val text = RSAProvider.get().encrypt("first call", lazy.getPublicKey())
        assertEquals("first call", lazy.decrypt(text))
    }

    @Test
    fun usesTheKeysItIsGiven() {
        val publicKey = server.getPublicKey()
        val privateKey = server.getPrivateKey()
        // A provider built from given keys must expose exactly those keys, so its JSON matches.
        assertEquals(server.getPublicKeyJson().toString(), RSAProvider.get(publicKey).getPublicKeyJson().toString())
        assertEquals(server.getPublicKeyJson().toString(), RSAProvider.get(publicKey, privateKey).getPublicKeyJson().toString())
        val cipherText = RSAProvider.get().encrypt("given", publicKey)
        // A provider holding only the private key can still decrypt.
        assertEquals("given", RSAProvider.get(privateKey).decrypt(cipherText))
        assertEquals("given", RSAProvider.get(publicKey, privateKey).decrypt(cipherText))
    }

    @Test
    fun encryptsAndDecryptsStrings() {
        val text = "Grüße, мир, 世界"
        val cipherText = RSAProvider.get().encrypt(text, server.getPublicKey())
        // A 2048-bit modulus gives 2048 / 8 = 256 bytes of ciphertext before Base64.
        assertEquals(256, Base64.getDecoder().decode(cipherText).size)
        assertEquals(text, server.decrypt(cipherText))
    }

    @Test
    fun encryptsAndDecryptsJsonValuesAndKeepsWhatDoesNotDecrypt() {
        val json = JSONObject().put("name", "Ada").put("age", 36)
        val encrypted = RSAProvider.get().encrypt(json, server.getPublicKey())
        assertNotEquals("Ada", encrypted.getString("name"))
        // Added after encryption, this value is not ciphertext, and decrypt must pass it through
        // unchanged rather than fail.
        encrypted.put("plain", "not a ciphertext")
        val decrypted = server.decrypt(encrypted)
        assertEquals("Ada", decrypted.getString("name"))
        // Numbers come back as strings, so the integer 36 reads as "36".
        assertEquals("36", decrypted.getString("age"))
        assertEquals("not a ciphertext", decrypted.getString("plain"))
    }

    @Test
    fun recreatesThePublicKeyFromStringsAndNumbers() {
        val json = server.getPublicKeyJson()
        val client = RSAProvider.get()
        // The JSON holds exponent and modulus as BigInteger, so both the text and the cast forms
        // must rebuild an equal key.
        assertEquals(server.getPublicKey(), client.recreatePublicKey(json["exponent"].toString(), json["modulus"].toString()))
        assertEquals(server.getPublicKey(), client.recreatePublicKey(json["exponent"] as BigInteger, json["modulus"] as BigInteger))
    }

    @Test
    fun recreatesThePublicKeyFromItsJsonObjectAndItsText() {
        val json = server.getPublicKeyJson()
        val client = RSAProvider.get()
        assertEquals(server.getPublicKey(), client.recreatePublicKey(json))
        assertEquals(server.getPublicKey(), client.recreatePublicKey(JSONObject(json.toString())))
        val strings = JSONObject().put("exponent", json["exponent"].toString()).put("modulus", json["modulus"].toString())
        assertEquals(server.getPublicKey(), client.recreatePublicKey(strings))
    }

    @Test
    fun failuresComeOutAsRSAExceptionWithTheirCause() {
        // A fresh provider's key, not the server's, so the server cannot decrypt what is encrypted
        // with it.
        val otherKey = RSAProvider.get().getPublicKey()
        val failures = listOf(
            { server.decrypt(RSAProvider.get().encrypt("x", otherKey)) },
            { server.recreatePublicKey("65537", "not a number") },
            { server.recreatePublicKey(JSONObject().put("exponent", 65537)) },
            { RSAProvider.get(server.getPublicKey()).decrypt(RSAProvider.get().encrypt("x", server.getPublicKey())) },
            { RSAProvider.get(server.getPublicKey()).getPrivateKey() },
            { RSAProvider.get(server.getPrivateKey()).getPublicKey() }
        )
        for (failure in failures) {
            val e = assertThrows(RSAException::class.java) { failure() }
            // Every failure must map to status 500 and keep the underlying exception as its cause.
            assertEquals(INTERNAL_SERVER_ERROR, e.status)
            assertNotEquals(null, e.cause)
        }
    }
}
