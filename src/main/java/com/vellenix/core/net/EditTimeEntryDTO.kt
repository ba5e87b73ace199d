package com.vellenix.core.net

/**
 * An element of an edit request. Gson writes each element with the fields of its own class.
 */
interface EditTimeEntryDTO {
    val startTime: String
    val endTime: String?
    val projectName: String?
    val tagsIdentifiers: List<Int>?
}
