/*
 * User data that stays fixed after construction, except activeAccountId, which can be reassigned.
 */
package com.vellenix.core

/**
 * Both ids default to -1 when omitted.
 */
data class User(val email: String = "",
                val userName: String = "",
                var activeAccountId: Int = -1,
                val userProfileId: Int = -1)
