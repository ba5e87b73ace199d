/*
 * Implements EditTimeEntryDTO's four properties; only startTime is required, since the others are
 * nullable and the last two default to null.
 */
package com.vellenix.core.net

data class DeleteTimeEntryDTO(
    override var startTime: String,
    override var endTime: String?,
    override var projectName: String? = null,
    override var tagsIdentifiers: List<Int>? = null
) : EditTimeEntryDTO
