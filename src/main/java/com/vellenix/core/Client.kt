/*
 * Client record whose four fields are all nullable, so readers must handle missing values.
 */
package com.vellenix.core

data class Client(
    var clientId: Int?,
    var accountId: Int?,
    var name: String?,
    var avatar: String?,
)
