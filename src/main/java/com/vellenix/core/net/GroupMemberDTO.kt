package com.vellenix.core.net

/**
 * id is the member's userProfileId.
 */
data class GroupMemberDTO(
    var id: Int
)
