/*
 * Immutable holder for a refresh and access token pair with its token type and expiry value.
 */
package com.vellenix.core

data class Tokens(val refreshToken: String, val accessToken: String, val tokenType: String, val expiresIn: Int)
