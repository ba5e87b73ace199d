/*
 * Holds one account's settings in mutable, non-null fields, pairing its default billable rate with
 * week-start, editing-window and time-reporting options.
 */
package com.vellenix.core.net

data class AccountDTO(
    var defaultBillableRate: DefaultBillableRateDTO,
    var accountId: Int,
    var externalAccountId: String,
    var firstWeekDay: Int,
    var accountName: String,
    var reportTimeFormat: String,
    var reportTimeRoundingMinutes: Int,
    var editableDays: Int,
    var reportDetailedTimeEnabled: Boolean,
    var reportTimeRoundingMode: Int
)
