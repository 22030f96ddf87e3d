/*
 * Request body for sending a code, carrying only the destination phone number.
 */
package io.github.ixtelor.server.auth.sms

data class AuthCodeRequest(val phoneNumber: String)
