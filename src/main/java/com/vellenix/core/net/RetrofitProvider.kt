/*
 * Builds two Retrofit services from one shared builder: a login service on a plain client, and a
 * core service whose client adds and refreshes tokens through a RequestManager built on that login
 * service. The shared builder turns empty bodies into null and decodes the rest with Gson. The
 * login service must exist before the RequestManager, so the order of these fields matters.
 * credentials exposes the same RequestManager so that tokens can be stored.
 */
package com.vellenix.core.net

import com.google.gson.Gson
import com.vellenix.BuildConfig
import com.vellenix.core.services.IPreferencesService

import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitProvider(
    preferences: IPreferencesService,
    gson: Gson
) {
    /**
     * Seconds, applied to connect, read and write timeouts on both clients.
     */
    private val timeout: Long = 15

    private val retrofit: Retrofit.Builder = Retrofit.Builder()
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        // Empty response bodies convert to null instead of going to the next converter
        .addConverterFactory(object : Converter.Factory() {
            override fun responseBodyConverter(
                type: Type,
                annotations: Array<Annotation>,
                retrofit: Retrofit
            ): Converter<ResponseBody, *>? {
                val nextResponseBodyConverter =
                    retrofit.nextResponseBodyConverter<Any>(this, type, annotations)

                return object : Converter<ResponseBody, Any?> {
                    override fun convert(value: ResponseBody): Any? {
                        // An unknown length of -1 still goes on to Gson; only an explicit 0 gives
                        // null.
                        return if (value.contentLength() != 0L) {
                            nextResponseBodyConverter.convert(value)
                            } else {
                            null
                            }
                    }
                }
            }
        })
        .addConverterFactory(GsonConverterFactory.create(gson))

    // login client
    private val loginClient = OkHttpClient()
        .newBuilder()
        .connectTimeout(timeout, TimeUnit.SECONDS)
        .readTimeout(timeout, TimeUnit.SECONDS)
        .writeTimeout(timeout, TimeUnit.SECONDS)
        .build()

    /**
     * Both services reuse this one mutable builder, each setting its own base URL and client
     * before building.
     */
    val loginService: ILoginService = retrofit
        .baseUrl(BuildConfig.IDENTITY_SERVER_URL)
        .client(loginClient)
        .build()
        .create(ILoginService::class.java)

    // core client
    private val requestManager = RequestManager(loginService, preferences)

    /**
     * The login client has no interceptor or authenticator, so a token refresh cannot recurse into
     * authenticate.
     */
    private val coreClient = OkHttpClient()
        .newBuilder()
        .connectTimeout(timeout, TimeUnit.SECONDS)
        .readTimeout(timeout, TimeUnit.SECONDS)
        .writeTimeout(timeout, TimeUnit.SECONDS)
        .addInterceptor(requestManager)
        .authenticator(requestManager)
        .build()

    val coreService: ICoreService = retrofit
        .baseUrl(BuildConfig.CORE_API_SERVER_URL)
        .client(coreClient)
        .build()
        .create(ICoreService::class.java)

    val credentials: ICredentials = requestManager
}
