/*
 * Wraps a single Account in a mutable data class with value-based equality.
 */
package com.vellenix.core

data class AccountMembership(
    var account: Account,
)
