/*
 * Pairs an active account id with a user profile id, both -1 until set.
 */
package com.vellenix.core.net

data class RequestCredentialsHelper (
    var activeAccountId: Int = -1,
    var userProfileId: Int = -1
)
