/*
 * Serializable timer state in which every field has a default, so Timer() builds a non-started,
 * non-billable timer with no tags.
 */
package com.vellenix.core

import java.io.Serializable
import java.util.Date

/**
 * The default startTime is the moment this object is constructed.
 */
data class Timer(
    var isStarted: Boolean = false,
    var details: Details = Details(),
    var startTime: Date = Date(),
    var tagsIds: List<Int> = emptyList(),
    var isBillable: Boolean = false
) : Serializable
