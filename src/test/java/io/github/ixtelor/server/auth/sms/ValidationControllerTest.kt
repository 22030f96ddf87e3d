package io.github.ixtelor.server.auth.sms

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.twilio.Twilio
import com.twilio.http.HttpClient
import com.twilio.http.Request
import com.twilio.http.Response
import com.twilio.http.TwilioRestClient

import java.time.LocalDateTime

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.boot.test.web.client.getForEntity
import org.springframework.boot.test.web.client.postForEntity
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity

@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "sampleorg.sms.auth.sourcePhoneNumber=15550000000",
        "sampleorg.sms.auth.twilio.ACCOUNT_SID=ACtest",
        "sampleorg.sms.auth.twilio.AUTH_TOKEN=token",
        "sampleorg.sms.auth.jwt.secret=secret",
    ]
)
class ValidationControllerTest(@Autowired val rest: TestRestTemplate, @Autowired val repo: AuthCodeEntityRepo) {

    private val sent = mutableListOf<Request>()

    @BeforeEach
    fun recordTwilioRequests() {
        Twilio.setRestClient(TwilioRestClient.Builder("ACtest", "token").httpClient(object : HttpClient() {
            override fun makeRequest(request: Request) = Response("{}", 201).also { sent.add(request) }
        }).build())
    }

    private fun authenticate(phoneNumber: String, code: String) = rest.getForEntity<Map<String, Any>>(
        "/authenticate?phoneNumber={phoneNumber}&verificationCode={code}", phoneNumber, code
    )

    private fun assertRefused(message: String, response: ResponseEntity<Map<String, Any>>) {
        assertEquals(HttpStatus.BAD_REQUEST, response.statusCode)
        assertEquals(message, response.body!!["message"])
    }

    @Test
    fun `texts a code that logs in once`() {
        val phoneNumber = "15551230001"
        assertEquals(HttpStatus.OK, rest.postForEntity<String>("/sendAuthCode", AuthCodeRequest(phoneNumber)).statusCode)
        val request = sent.single()
        assertEquals("https://api.twilio.com/2010-04-01/Accounts/ACtest/Messages.json", request.url)
        assertEquals(listOf(phoneNumber), request.postParams["To"])
        assertEquals(listOf("15550000000"), request.postParams["From"])
        val body = request.postParams["Body"]!!.single()
        val code = Regex("(\\d{5}) is your DAD verification code\\.").matchEntire(body)!!.groupValues[1]

        val response = authenticate(phoneNumber, code)
        assertEquals(HttpStatus.OK, response.statusCode)
        val token = JWT.require(Algorithm.HMAC256("secret")).build().verify(response.body!!["accessToken"] as String)
        assertEquals(phoneNumber, token.subject)
        assertEquals(HttpStatus.BAD_REQUEST, authenticate(phoneNumber, code).statusCode)
    }

    @Test
    fun `refuses unknown numbers, wrong codes and old codes`() {
        val phoneNumber = "15551230002"
        assertRefused("token or phone number is not valid", authenticate(phoneNumber, "12345"))
        repo.save(AuthCodeEntity(phoneNumber, "12345"))
        assertRefused("token or phone number is not valid", authenticate(phoneNumber, "54321"))
        assertRefused("token or phone number is not valid", authenticate(phoneNumber, "12345"))
        repo.save(AuthCodeEntity(phoneNumber, "12345", LocalDateTime.now().minusMinutes(16)))
        assertRefused("verificationCode is too old", authenticate(phoneNumber, "12345"))
    }
}
