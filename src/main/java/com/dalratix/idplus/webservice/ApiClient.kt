/*
 * Each call builds a fresh OkHttp client and Retrofit instance, with 30-second connect and
 * 60-second read and write timeouts, using Gson to convert request and response bodies.
 */
package com.dalratix.idplus.webservice

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client of the upload service.
 */
class ApiClient {
    fun getRetrofit(baseUrl: String): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        // Retrofit rejects a base URL whose path does not end in a slash.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
