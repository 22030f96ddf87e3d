/*
 * Bound from the query parameters of the authenticate request: phone number and submitted code.
 */
package io.github.ixtelor.server.auth.sms

data class AuthVerificationRequest(
    val phoneNumber: String,
    val verificationCode: String
)
