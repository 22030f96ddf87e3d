/*
 * Runs SMS login under /login. One endpoint generates a five-digit code, stores it against the
 * phone number and texts it through Twilio. The other loads the stored code, deletes it, and asks
 * the response builder for a login response only if the code matches and is within the TTL.
 */
package io.github.ixtelor.server.auth.sms

import com.twilio.Twilio
import com.twilio.rest.api.v2010.account.Message
import com.twilio.type.PhoneNumber

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime

import kotlin.random.asKotlinRandom

import org.springframework.beans.factory.annotation.Value
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/login")
class ValidationController(
    val authCodeEntityRepo: AuthCodeEntityRepo,
    val successfulLoginResponseBuilder: SuccessfulLoginResponseBuilder,
    @Value("\${sampleorg.sms.auth.sourcePhoneNumber}") val sourcePhoneNumber: String,
    @Value("\${sampleorg.sms.auth.twilio.ACCOUNT_SID}") accountSid: String,
    @Value("\${sampleorg.sms.auth.twilio.AUTH_TOKEN}") twilioAuthToken: String,
    @Value("\${sampleorg.sms.auth.verification.ttl.minutes:15}") val ttlInMinutes: Long,
) {

    // verification codes are secrets, so they come from a cryptographically strong source
    private val random = SecureRandom().asKotlinRandom()

    /**
     * Twilio credentials are set when the controller is constructed, before any handler can send a
     * message.
     */
    init {
        Twilio.init(accountSid, twilioAuthToken)
    }

    @PostMapping("/sendAuthCode")
    fun createSmsCode(@RequestBody authCodeRequest: AuthCodeRequest) {
        // The upper bound is exclusive, so codes run from 10000 to 99999 and always have five
        // digits.
        val verificationCode = random.nextInt(10000, 100000).toString()
        authCodeEntityRepo.save(AuthCodeEntity(authCodeRequest.phoneNumber, verificationCode))

        Message.creator(
            PhoneNumber(authCodeRequest.phoneNumber),
            PhoneNumber(sourcePhoneNumber),
            "$verificationCode is your DAD verification code."
        ).create()
    }

    @GetMapping("/authenticate")
    fun authenticate(authVerificationRequest: AuthVerificationRequest): ClientResponseDto {
        // With the default 15 minutes, a code issued at 10:00 is accepted until 10:15 inclusive
        // and rejected after that.
        val validSince = LocalDateTime.now().minusMinutes(ttlInMinutes)
        // The lookup uses the phone number alone, so an unknown number and a wrong code give the
        // same message.
        val authCodeEntity: AuthCodeEntity = authCodeEntityRepo.findById(authVerificationRequest.phoneNumber).orElse(null)
            ?: throw BadClientRequestException("token or phone number is not valid")
        // a verification code can be checked only once, whether or not it matches
        authCodeEntityRepo.delete(authCodeEntity)
        // MessageDigest.isEqual takes the same time wherever the bytes differ, so response timing
        // does not show how much of the code matched.
        if (!MessageDigest.isEqual(
                authCodeEntity.verificationCode.toByteArray(Charsets.UTF_8),
                authVerificationRequest.verificationCode.toByteArray(Charsets.UTF_8)
            )
        )
            throw BadClientRequestException("token or phone number is not valid")
        // The age check comes after deletion, so an expired code is also removed and the user must
        // request a new one.
        if (validSince > authCodeEntity.updatedAt)
            throw BadClientRequestException("verificationCode is too old")

        return successfulLoginResponseBuilder.getSuccessfulLoginResponse(authVerificationRequest.phoneNumber)

    }
}
