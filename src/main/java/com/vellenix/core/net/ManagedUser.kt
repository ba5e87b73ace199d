/*
 * Pairs a user id with the same byTeam and byProject flags as ManagedGroup.
 */
package com.vellenix.core.net

data class ManagedUser (
    var id: Int,
    var byTeam: Boolean,
    var byProject: Boolean
)
