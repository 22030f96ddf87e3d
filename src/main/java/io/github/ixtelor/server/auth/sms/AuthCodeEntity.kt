/*
 * JPA entity holding the latest verification code sent to a phone number and the time it was
 * issued.
 */
package io.github.ixtelor.server.auth.sms

import java.time.LocalDateTime

import javax.persistence.Entity
import javax.persistence.Id

@Entity
class AuthCodeEntity {
    @Suppress("UNUSED")
    constructor() // no-arg constructor for JPA
    constructor(phoneNumber: String, verificationCode: String, updatedAt: LocalDateTime = LocalDateTime.now()) {
        this.phoneNumber = phoneNumber
        this.verificationCode = verificationCode
        this.updatedAt = updatedAt
    }

    /**
     * The phone number is the key, so saving a new code for a number replaces the earlier one.
     */
    @Id
    lateinit var phoneNumber: String
        private set
    lateinit var verificationCode: String
        private set
    lateinit var updatedAt: LocalDateTime
        private set
}
