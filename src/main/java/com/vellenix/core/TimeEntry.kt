/*
 * Mutable, Serializable record of one tracked time span, so a whole entry can be stored or passed
 * on as one object.
 */
package com.vellenix.core

import java.io.Serializable
import java.util.Date

/**
 * Only the project name, project id and tag ids may be null.
 */
data class TimeEntry(
    var description: String,
    var projectName: String?,
    var projectId: Int?,
    var id: Int,
    var startTime: Date,
    var endTime: Date,
    var billable: Boolean,
    var isActive: Boolean,
    var tagIds: List<Int>?
) : Serializable
