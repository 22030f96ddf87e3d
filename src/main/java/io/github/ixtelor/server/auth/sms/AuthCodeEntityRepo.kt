/*
 * Spring Data repository the controller uses to save, find and delete code entities by phone
 * number.
 */
package io.github.ixtelor.server.auth.sms

import org.springframework.data.jpa.repository.JpaRepository

interface AuthCodeEntityRepo : JpaRepository<AuthCodeEntity, String> {
    fun findByPhoneNumberAndVerificationCode(phoneNumber: String, verificationCode: String): AuthCodeEntity?
}
