package com.vellenix.core.net

/**
 * Stores the token pair. The keys are getters, so they can be read through an instance.
 */
interface ICredentials {
    fun set(accessToken: String, refreshToken: String)
    val ACCESS_TOKEN: String get() { return "access_token"}
    val REFRESH_TOKEN: String get() { return "refresh_token"}
}
