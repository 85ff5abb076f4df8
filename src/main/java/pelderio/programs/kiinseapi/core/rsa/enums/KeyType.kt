/*
 * Labels the two halves of an RSA key pair, used as map keys.
 */
package pelderio.programs.kiinseapi.core.rsa.enums

enum class KeyType {
    PUBLIC, PRIVATE
}
