/*
 * Mutable record of one account's name, id, first weekday, role and editable-day count, where
 * editableDays defaults to -1 when omitted.
 */
package com.vellenix.core

data class Account(
    var accountName: String,
    var accountId: Int,
    var firstWeekDay: Int,
    var role: Role,
    var editableDays: Int = -1,
)
