/*
 * Describes one time entry, with times kept as strings, a nullable end time and tags referenced by
 * integer ids.
 */
package com.vellenix.core.net

data class TimeEntryDTO (

    var details : DetailsDTO,
    var timeEntryId : Int,
    var startTime : String,
    var endTime : String?,
    var isBillable : Boolean,
    var isInvoiced : Boolean,
    var projectName : String,
    var tagsIdentifiers : List<Int>
)
