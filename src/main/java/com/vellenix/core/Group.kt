/*
 * Named group with an integer id and a list of its members.
 */
package com.vellenix.core

data class Group(
    var id: Int,
    var name: String,
    var members: List<Member>,
)
