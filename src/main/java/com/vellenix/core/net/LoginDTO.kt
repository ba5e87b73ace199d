/*
 * Holds a login token response; Gson fills each property from the snake_case JSON key named in its
 * annotation.
 */
package com.vellenix.core.net

import com.google.gson.annotations.SerializedName

data class LoginDTO (
    @SerializedName("access_token")
    var accessToken: String,
    @SerializedName("expires_in")
    var expiresIn: Int,
    @SerializedName("token_type")
    var tokenType: String,
    @SerializedName("refresh_token")
    var refreshToken: String
)
