package com.melvarix.scriptureplus.application

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

import java.util.concurrent.TimeUnit

/**
 * The one OkHttpClient every service hands to Retrofit. When the system property
 * "scriptureplus.api" holds a base URL, each request is sent to that scheme, host and port, with
 * its own path and query kept; unset, requests go where the services name them.
 */
object SingletonHttpClient {

    @get:JvmName("instanceValue")
    val instance: OkHttpClient? by lazy {
        OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val request = chain.request()
                    val base = System.getProperty("scriptureplus.api")?.toHttpUrlOrNull()
                    if (base == null) {
                        chain.proceed(request)
                    } else {
                        // e.g. https://api.app.example/api/V1.2/volumes?locale= with base http://127.0.0.1:8088/
                        // goes to http://127.0.0.1:8088/api/V1.2/volumes?locale=
                        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                        chain.proceed(request.newBuilder().url(url).header("X-Original-Host", request.url.host).build())
                    }
                }
                .build()
    }

    fun getInstance(): OkHttpClient? = instance
}
