package com.vellenix.core.net

/**
 * Pairs a membership id and integer role with the full nested account record.
 */
data class AccountMembershipDTO(
    var accountMemberId: Int,
    var account: AccountDTO,
    var role: Int
)
