/*
 * Carries a user profile, nesting time-zone data and account memberships.
 */
package com.vellenix.core.net

/**
 * Every one of the ten fields is required and reassignable.
 */
data class ProfileDTO(
    var userProfileId: Int,
    var activeAccountId: Int,
    var userName: String,
    var dateFormat: String,
    var timeFormat: String,
    var showBreaks: Boolean,
    var email: String,
    var timeZoneInfo: TimeZoneInfoDTO,
    var isRegistered: Boolean,
    var accountMembership: List<AccountMembershipDTO>
)
