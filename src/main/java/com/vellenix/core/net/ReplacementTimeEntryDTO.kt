/*
 * Carries a full replacement for a time entry; tag ids default to empty and billable to false.
 */
package com.vellenix.core.net

data class ReplacementTimeEntryDTO(
    override var startTime: String,
    override var endTime: String?,
    var details: DetailsDTO,
    override var projectName: String? = null,
    override var tagsIdentifiers: List<Int>? = listOf(),
    var isBillable: Boolean = false
) : EditTimeEntryDTO
