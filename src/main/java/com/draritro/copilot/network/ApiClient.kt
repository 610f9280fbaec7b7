package com.draritro.copilot.network

import com.draritro.copilot.DeliveryCopilotApp
import com.draritro.copilot.R
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client of the backend. Its address is the api_base_url setting; every call
 * carries the saved session token as a Bearer token.
 */
object ApiClient {
    // Codes such as recommendation and status may come as numbers, numeric strings or labels.
    private val gson = GsonBuilder()
        .registerTypeAdapter(Int::class.javaPrimitiveType, FlexibleIntDeserializer())
        .registerTypeAdapter(Int::class.javaObjectType, FlexibleIntDeserializer())
        .create()

    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = SessionManager.getToken()
            val request = if (token.isNullOrBlank()) {
                chain.request()
            } else {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            }
            chain.proceed(request)
        }
        .build()

    val api: DeliveryApiService by lazy {
        Retrofit.Builder()
            .baseUrl(DeliveryCopilotApp.getInstance().getString(R.string.api_base_url))
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(DeliveryApiService::class.java)
    }
}
