/*
 * Hook the controller calls to build the login response once a phone number's code has been
 * verified.
 */
package io.github.ixtelor.server.auth.sms

interface SuccessfulLoginResponseBuilder {
    fun getSuccessfulLoginResponse(phoneNumber: String): ClientResponseDto
}
