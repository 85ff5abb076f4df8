/*
 * Carries an HTTP status together with the wrapped cause of an RSA failure.
 */
package pelderio.programs.kiinseapi.core.exceptions

import io.micronaut.http.HttpStatus

class RSAException(val status: HttpStatus, cause: Throwable): RuntimeException(cause)
