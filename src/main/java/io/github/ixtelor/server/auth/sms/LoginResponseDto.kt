package io.github.ixtelor.server.auth.sms

/**
 * The login response: the access token alone.
 */
data class LoginResponseDto(override val accessToken: String) : ClientResponseDto
