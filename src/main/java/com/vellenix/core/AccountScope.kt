/*
 * Bundles an account's projects, clients, tags, members and groups with billing-rate visibility;
 * all defaults are empty or false, so a no-argument instance is valid.
 */
package com.vellenix.core

data class AccountScope(
    var projects: List<Project> = listOf(),
    var trackedProjects: List<Int> = listOf(),
    var clients: List<Client> = listOf(),
    var tags: List<Tag> = listOf(),
    var billableRates: Boolean = false,
    var members: List<Member> = listOf(),
    var groups: List<Group> = listOf(),
)
