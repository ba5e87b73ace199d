/*
 * Holds a billable rate as an integer amount, so no fractions, with a currency string.
 */
package com.vellenix.core.net

data class DefaultBillableRateDTO(
    var amount: Int,
    var currency: String
)
