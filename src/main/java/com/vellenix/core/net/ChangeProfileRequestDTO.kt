/*
 * Pairs a new user name and email with the profile id they apply to.
 */
package com.vellenix.core.net

data class ChangeProfileRequestDTO(
    var userName: String,
    var email: String,
    var userProfileId: Int
)
