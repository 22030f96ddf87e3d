package io.github.ixtelor.server.auth.sms

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm

import java.time.Instant

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

/**
 * Answers a verified number with a JWT, its subject that number, signed with the secret setting.
 */
@Component
class JwtLoginResponseBuilder(
    @Value("\${sampleorg.sms.auth.jwt.secret}") jwtSecret: String,
) : SuccessfulLoginResponseBuilder {

    /**
     * Built once per bean. Tokens verify only with HMAC256 and this same secret, as the test
     * checks.
     */
    private val algorithm = Algorithm.HMAC256(jwtSecret)

    override fun getSuccessfulLoginResponse(phoneNumber: String): ClientResponseDto =
        LoginResponseDto(JWT.create().withSubject(phoneNumber).withIssuedAt(Instant.now()).sign(algorithm))
}
