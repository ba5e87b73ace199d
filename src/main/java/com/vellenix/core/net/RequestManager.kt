/*
 * Keeps OkHttp calls authorized with tokens held in preferences. set stores both tokens, and
 * intercept adds the stored access token to each request as a Bearer header. When OkHttp reports
 * an authentication challenge, authenticate refreshes the tokens through the login service and
 * retries the request with the new token.
 */
package com.vellenix.core.net

import com.vellenix.core.net.exceptions.UnauthorizedException
import com.vellenix.core.services.IPreferencesService

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class RequestManager(
    private val loginService: ILoginService,
    private val preferences: IPreferencesService
) : Authenticator, ICredentials, Interceptor {

    override fun set(accessToken: String, refreshToken: String) {
        preferences[ACCESS_TOKEN] = accessToken
        preferences[REFRESH_TOKEN] = refreshToken
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain.request()
            .newBuilder()
            .header("Authorization", "Bearer ${preferences.getString(ACCESS_TOKEN)}")
            .build()
        )
    }

    /**
     * The refresh blocks the network thread until it completes. A failed refresh throws
     * UnauthorizedException rather than returning null, so the call fails instead of being
     * retried.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        val loginResponse = loginService
            .refreshToken(preferences.getString(REFRESH_TOKEN))
            .blockingGet()

        if (loginResponse.isSuccessful) {
            val newData = loginResponse.body()
            set(newData!!.accessToken, newData.refreshToken)
            // The retry uses the server's tokenType, while intercept always writes Bearer.
            return response.request()
                .newBuilder()
                .header("Authorization", "${newData.tokenType} ${newData.accessToken}")
                .build()
        } else {
            throw UnauthorizedException()
        }
    }
}
