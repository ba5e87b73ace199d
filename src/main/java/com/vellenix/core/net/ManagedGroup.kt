/*
 * Pairs a group id with two independent boolean flags, byTeam and byProject.
 */
package com.vellenix.core.net

data class ManagedGroup (
    var id: Int,
    var byTeam: Boolean,
    var byProject: Boolean
)
