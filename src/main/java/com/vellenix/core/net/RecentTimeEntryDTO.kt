/*
 * Pairs a time entry's details with its billable flag and tag identifiers.
 */
package com.vellenix.core.net

data class RecentTimeEntryDTO(
    var isBillable: Boolean,
    var tagsIdentifiers: List<Int>,
    var details: DetailsDTO
)
