/*
 * Runs the whole application on a random port with fixed SMS, Twilio and JWT settings, and calls
 * the login endpoints over HTTP. Before each test, the static Twilio client is swapped for one
 * whose HTTP client records every request and answers 201 with an empty JSON object. The tests
 * read the texted code out of the recorded form, trade it for a token, and check refusals. Where a
 * test needs a known or aged code, it seeds one through the repository.
 */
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

@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "sampleorg.sms.auth.sourcePhoneNumber=15550000000",
        "sampleorg.sms.auth.twilio.ACCOUNT_SID=AC1",
        "sampleorg.sms.auth.twilio.AUTH_TOKEN=token",
        "sampleorg.sms.auth.jwt.secret=secret",
    ]
)
class ValidationControllerTest(@Autowired val rest: TestRestTemplate, @Autowired val repo: AuthCodeEntityRepo) {

    /**
     * JUnit creates a new test instance for each test method by default, so each test starts with
     * an empty list, which sent.single() relies on.
     */
    private val sent = mutableListOf<Request>()

    @BeforeEach
    fun recordTwilioRequests() {
        Twilio.setRestClient(TwilioRestClient.Builder("AC1", "token").httpClient(object : HttpClient() {
            override fun makeRequest(request: Request) = Response("{}", 201).also { sent.add(request) }
        }).build())
    }

    private fun authenticate(phoneNumber: String, code: String) =
        rest.getForEntity<Map<String, Any>>("/login/authenticate?phoneNumber={0}&verificationCode={1}", phoneNumber, code)

    /**
     * The default message covers unknown numbers, wrong codes and reused codes alike.
     */
    private fun assertRefused(phoneNumber: String, code: String, message: String = "token or phone number is not valid") {
        val response = authenticate(phoneNumber, code)
        assertEquals(HttpStatus.BAD_REQUEST, response.statusCode)
        assertEquals(message, response.body!!["message"])
    }

    @Test
    fun `texts a code that logs in once`() {
        assertEquals(HttpStatus.OK, rest.postForEntity<String>("/login/sendAuthCode", AuthCodeRequest("15551230001")).statusCode)
        val request = sent.single()
        assertEquals("https://api.twilio.com/2010-04-01/Accounts/AC1/Messages.json", request.url)
        // Twilio form parameters hold lists of values: To must be the requested number, and From
        // the configured sourcePhoneNumber.
        assertEquals(listOf("15551230001", "15550000000"), listOf("To", "From").flatMap { request.postParams[it]!! })
        // matchEntire demands that the whole body is this exact text with a five-digit code;
        // otherwise the match is null and the next line's !! fails the test.
        val match = Regex("(\\d{5}) is your DAD verification code\\.").matchEntire(request.postParams["Body"]!!.single())
        val code = match!!.groupValues[1]

        val response = authenticate("15551230001", code)
        assertEquals(HttpStatus.OK, response.statusCode)
        // Uses the same secret as the jwt.secret property, so a token signed with any other key
        // fails verification here.
        val token = JWT.require(Algorithm.HMAC256("secret")).build().verify(response.body!!["accessToken"] as String)
        assertEquals("15551230001", token.subject)
        // A second use of the same code is refused, so each code logs in only once.
        assertRefused("15551230001", code)
    }

    @Test
    fun `refuses unknown numbers, wrong codes and old codes`() {
        assertRefused("15551230002", "12345")
        repo.save(AuthCodeEntity("15551230002", "12345"))
        assertRefused("15551230002", "54321")
        // Even the right code is refused after one wrong attempt.
        assertRefused("15551230002", "12345")
        // A code created 16 minutes ago gets its own too-old message instead of the generic one.
        repo.save(AuthCodeEntity("15551230002", "12345", LocalDateTime.now().minusMinutes(16)))
        assertRefused("15551230002", "12345", "verificationCode is too old")
    }
}
