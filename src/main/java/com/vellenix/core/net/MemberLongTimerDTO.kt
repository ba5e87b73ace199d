/*
 * Carries only the userProfileId of a member, with no other fields.
 */
package com.vellenix.core.net

data class MemberLongTimerDTO (
    var userProfileId: Int
)
