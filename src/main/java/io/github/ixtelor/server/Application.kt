/*
 * Starts the Spring Boot server, scanning this package and those beneath it for components.
 */
package io.github.ixtelor.server

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
open class Application

fun main(args: Array<String>) {
    runApplication<Application>(*args)
}
