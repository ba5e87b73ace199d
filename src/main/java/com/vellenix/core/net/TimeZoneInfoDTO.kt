/*
 * Pairs a time zone's string id with its display name.
 */
package com.vellenix.core.net

data class TimeZoneInfoDTO (

    var id : String,
    var displayName : String
)
