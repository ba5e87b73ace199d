package com.vellenix.core.net

import io.reactivex.Single

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Identity server calls. Paths are relative to the identity base URL, which ends with "core/".
 * Callers pass only the first arguments; the grant and client fields keep their defaults.
 */
interface ILoginService {
    @FormUrlEncoded
    @POST("connect/token")
    fun loginRequest(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grantType: String = "password",
        @Field("client_id") clientId: String = "vellenix.mobile",
        @Field("scope") scope: String = "openid profile api offline_access"
    ): Single<Response<LoginDTO>>

    @FormUrlEncoded
    @POST("connect/token")
    fun refreshToken(
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String = "refresh_token",
        @Field("client_id") clientId: String = "vellenix.mobile"
    ): Single<Response<LoginDTO>>

    /**
     * client is the app's client string, sent as a header with the JSON body.
     */
    @POST("api/register")
    fun registerRequest(@Header("X-Client") client: String, @Body body: RegistrationRequestDTO): Single<Response<Any>>
}
