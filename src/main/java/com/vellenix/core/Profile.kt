/*
 * Holds a user's profile, active account, contact email and account memberships.
 */
package com.vellenix.core

data class Profile(
        var userProfileId: Int,
        var activeAccountId: Int,
        var userName: String,
        var email: String,
        var accountMembership: List<AccountMembership>
)
