/*
 * Holds one boolean, billableRates, in a plain data class.
 */
package com.vellenix.core.net

data class FeaturesDTO(
    var billableRates: Boolean
)
