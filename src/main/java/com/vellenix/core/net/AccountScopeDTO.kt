/*
 * Bundles an account with its members, groups, projects, clients, tags and features; managed and
 * tracked projects are listed only as integer ids.
 */
package com.vellenix.core.net

data class AccountScopeDTO(
    var members: List<MemberDTO>,
    var groups: List<GroupDTO>,
    var projects: List<ProjectDTO>,
    var clients: List<ClientDTO>,
    var tags: List<TagDTO>,
    var managedProjects: List<Int>,
    var trackedProjects: List<Int>,
    var managedGroups: List<ManagedGroup>,
    var managedUsers: List<ManagedUser>,
    var account: AccountDTO,
    var features: FeaturesDTO,

    )
