/*
 * Runs one round trip: a server makes keys, and a client rebuilds the public key from its JSON and
 * encrypts an object that the server decrypts.
 */
package pelderio.programs.kiinseapi.core.rsa

import org.json.JSONObject
import pelderio.programs.kiinseapi.core.rsa.interfaces.RSAProvider

fun main() {
    val server = RSAProvider.get().generateKeys()
    val client = RSAProvider.get()
    val publicKey = client.recreatePublicKey(server.getPublicKeyJson())
    val encrypted = client.encrypt(JSONObject().put("user", "Ada").put("pin", 1234), publicKey)
    println("encrypted: $encrypted")
    println("decrypted: ${server.decrypt(encrypted)}")
}
