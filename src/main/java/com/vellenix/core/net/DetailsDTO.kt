package com.vellenix.core.net

/**
 * projectId and projectTask may be null; projectTask defaults to null when omitted.
 */
data class DetailsDTO(
    var description: String,
    var projectId: Int?,
    var projectTask: Any? = null
)
