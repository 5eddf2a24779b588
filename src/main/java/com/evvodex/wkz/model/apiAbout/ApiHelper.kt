/*
 * Builds Retrofit APIs against the server address kept in KeyStore, and bridges Retrofit calls
 * into coroutines. One OkHttpClient is shared by every Retrofit instance, while the Retrofit
 * itself is rebuilt on each create call.
 */
package com.evvodex.wkz.model.apiAbout

import com.evvodex.wkz.R
import com.evvodex.wkz.model.CoroutineCallback
import com.evvodex.wkz.weex.application.WeexApplication
import com.evvodex.wkz.weex.util.KeyStore

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiHelper {
    /**
     * LogInterceptor adds the JSON, sourceInfo and Authorization headers to every request.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(LogInterceptor())
            .build()
    }

    /**
     * The stored DOMAIN_NAME, or the domain_name resource while none is stored, always ending in "/".
     */
    private fun baseUrl(): String {
        val application = WeexApplication.application!!
        val domainName = KeyStore.getInstance(application).get<String?>("DOMAIN_NAME", null)
        val url = if (domainName.isNullOrEmpty()) application.getString(R.string.domain_name) else domainName
        // Retrofit rejects a base URL whose path does not end in "/", so one is appended when it
        // is missing.
        return if (url.endsWith("/")) url else "$url/"
    }

    /**
     * Built on each call, so an api created after DOMAIN_NAME changes uses the new address.
     */
    private fun retrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Both factories go through retrofit(), so the address is read when the api is created; an api
     * kept in a field keeps its old address.
     */
    fun createDownApi(): CommonApi = retrofit().create(CommonApi::class.java)

    fun createTokenApi(): WithTokenApi = retrofit().create(WithTokenApi::class.java)
}

/**
 * Enqueues the call and suspends until its body arrives; a failed call or an error status throws.
 * Cancelling the coroutine cancels the call.
 */
suspend fun <T> Call<T>.createCallBack(): T = suspendCancellableCoroutine { continuation ->
    enqueue(CoroutineCallback(continuation))
    // If the coroutine is already cancelled when this handler is registered, the handler runs at
    // once, so the call is still cancelled.
    continuation.invokeOnCancellation { cancel() }
}
