/*
 * Describes a project and its client, with every field optional, so a Project can be built with no
 * arguments; isBillable defaults to false.
 */
package com.vellenix.core

data class Project(var id: Int? = null,
                   var clientId: Int? = null,
                   var name: String? = null,
                   var avatar: String? = null,
                   val client: Client? = null,
                   val isBillable: Boolean = false)
