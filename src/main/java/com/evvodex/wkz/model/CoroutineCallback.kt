/*
 * Resumes a suspended coroutine from a Retrofit callback with either the response body or an
 * exception, and turns non-success HTTP replies into a thrown ErrorResult.
 */
package com.evvodex.wkz.model

import com.google.gson.Gson
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resumeWithException

class CoroutineCallback<T>(private val continuation: CancellableContinuation<T>) : Callback<T> {
    override fun onFailure(call: Call<T>, throwable: Throwable) {
        // A cancelled continuation is not resumed with the network error.
        if (continuation.isCancelled) return
        continuation.resumeWithException(throwable)
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val result: Result<T> = try {
            if (response.isSuccessful) {
                val body = response.body() ?: throw NullPointerException("Response body is null: $response")
                Result.success(body)
            } else {
                // The error body can only be read once
                val errorString = response.errorBody()?.string()
                // A missing or empty error body still fails, with a default ErrorResult.
                if (errorString.isNullOrEmpty()) {
                    throw ErrorResult()
                }
                val errorModel: ErrorResult = try {
                    Gson().fromJson(errorString, ErrorResult::class.java)
                } catch (e: Exception) {
                    // Error JSON that cannot be parsed falls back to a default ErrorResult instead
                    // of raising the parse exception.
                    ErrorResult()
                }
                throw errorModel
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
        continuation.resumeWith(result)
    }
}
