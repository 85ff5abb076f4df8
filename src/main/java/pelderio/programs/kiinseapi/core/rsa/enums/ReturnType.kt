/*
 * Two constants, ENCRYPTED and DECRYPTED, for telling the two kinds of result apart.
 */
package pelderio.programs.kiinseapi.core.rsa.enums

enum class ReturnType {
    ENCRYPTED, DECRYPTED
}
