/*
 * Carries editable time-entry fields; end time may be null, while project name and tags default to
 * null.
 */
package com.vellenix.core.net

data class ToReplaceTimeEntryDTO(
        override var startTime: String,
        override var endTime: String?,
        override var projectName: String? = null,
        override var tagsIdentifiers: MutableList<Int>? = null
) : EditTimeEntryDTO
