/*
 * Describes a client: its ids, name, avatar string, and active and total project counts.
 */
package com.vellenix.core.net

data class ClientDTO(
        var clientId: Int,
        var accountId: Int,
        var clientName: String,
        var avatar: String,
        var activeProjectsCount: Int,
        var totalProjectsCount: Int
)
