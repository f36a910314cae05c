/*
 * Builds one Retrofit on first use and caches one service per interface, so every create call for
 * the same interface returns the same object.
 */
package com.lorlara.common.network

import com.lorlara.common.R
import com.lorlara.common.base.Application
import com.lorlara.common.network.convert.CustomGsonConverterFactory
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

/**
 * Makes the Retrofit services, on the base URL of the `base_url` setting.
 */
object ApiFactory {

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(Application.instance.getString(R.string.base_url))
            .client(HttpClient.getClient())
            .addConverterFactory(CustomGsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
    }

    private val services = HashMap<Class<*>, Any>()

    /**
     * Synchronized so that concurrent first calls for one interface don't build two services; the
     * cast holds because each entry was made for its own key.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> create(clazz: Class<T>): T = services.getOrPut(clazz) { retrofit.create(clazz) as Any } as T
}
