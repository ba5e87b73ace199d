/*
 * Starts a timer; isStarted defaults true, billable false, tag ids empty.
 */
package com.vellenix.core.net

data class StartTimerRequestDTO(
    var details: DetailsDTO,
    var startTime: String,
    var tagsIdentifiers: List<Int>?  = listOf(),
    var isBillable: Boolean = false,
    var isStarted: Boolean = true
)
