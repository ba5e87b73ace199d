/*
 * Holds timer state, where details and tag ids may be null but the start time string is required.
 */
package com.vellenix.core.net

data class TimerDTO (

    var isStarted : Boolean,
    var details : DetailsDTO?,
    var startTime : String,
    var tagsIdentifiers : List<Int>?,
    var isBillable : Boolean
)
