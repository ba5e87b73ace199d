/*
 * Bundles an email with date and time format strings and separate winter and summer offsets.
 */
package com.vellenix.core.net

data class CreateProfileRequestDTO(
    var email: String,
    var dateFormat: String,
    var timeFormat: String,
    var winterOffset: Float,
    var summerOffset: Float
)
