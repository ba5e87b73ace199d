/*
 * Holds a user's name with their profile and account identifiers.
 */
package com.vellenix.core

data class Member(var userName: String, var userProfileId: Int, var accountId: Int)
