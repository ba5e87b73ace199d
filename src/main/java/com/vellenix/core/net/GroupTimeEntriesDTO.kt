package com.vellenix.core.net

/**
 * One account member's time entries.
 */
data class GroupTimeEntriesDTO(
    var userProfileId: Int,
    var entries: List<TimeEntryDTO>
)
