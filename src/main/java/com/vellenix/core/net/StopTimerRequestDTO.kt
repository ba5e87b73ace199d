/*
 * Holds optional details and a started flag that defaults to false.
 */
package com.vellenix.core.net

data class StopTimerRequestDTO(

    var details: DetailsDTO? = null,

    var isStarted: Boolean = false
)
