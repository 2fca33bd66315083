/*
 * Builds a fresh OkHttp client per call, with 20-second connect and 30-second read timeouts.
 */
package com.zalroria.songsdav

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object SongsHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
