/*
 * Carries a break's start and end times, both as non-null strings.
 */
package com.vellenix.core.net

data class AddBreakDTO(
    var startTime: String,
    var endTime: String
)
