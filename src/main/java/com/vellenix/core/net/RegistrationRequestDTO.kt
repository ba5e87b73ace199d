/*
 * Holds the email and password for a registration request.
 */
package com.vellenix.core.net

data class RegistrationRequestDTO(
    var email: String,
    var password: String
)
