/*
 * What a successful login returns to the client: at least an access token.
 */
package io.github.ixtelor.server.auth.sms

interface ClientResponseDto {val accessToken: String}
