/*
 * Carries the data needed to start a timer; by default it is started, untagged and not billable.
 */
package com.vellenix.core

import java.util.Date

data class StartTimerRequest(var details: Details, var startTime: Date, var isStarted : Boolean = true,
                             var tagsIdentifiers:List<Int> = emptyList(), var isBillable : Boolean = false)
