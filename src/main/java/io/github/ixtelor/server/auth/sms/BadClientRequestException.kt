/*
 * Spring turns this exception into an HTTP 400 response when a controller handler throws it.
 */
package io.github.ixtelor.server.auth.sms

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(value=HttpStatus.BAD_REQUEST)
class BadClientRequestException(message: String) : Exception(message)
