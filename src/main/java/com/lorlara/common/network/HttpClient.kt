package com.lorlara.common.network

import com.lorlara.common.util.manager.AccountManager
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The OkHttp clients: the API's, which sends the user's token in a `token` header, and the one for file uploads.
 */
object HttpClient {

    private val apiClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = AccountManager.getToken()
                val request = chain.request()
                chain.proceed(if (token.isEmpty()) request else request.newBuilder().header("token", token).build())
            }
            .build()
    }

    private val uploadClient: OkHttpClient by lazy {
        apiClient.newBuilder().writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    fun getClient(): OkHttpClient = apiClient

    fun getImageClient(): OkHttpClient = uploadClient
}
