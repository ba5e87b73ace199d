package com.vellenix.core.net

/**
 * Members carry only their profile id.
 */
data class GroupDTO(
    var id: Int,
    var name: String,
    var members: List<GroupMemberDTO>
)
