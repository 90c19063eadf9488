/*
 * Wraps one OkHttp client whose cookie jar keeps cookies from each response and sends them on
 * later requests, until clearCookieManager empties the store. post returns the body text, or null
 * on any error. get returns the raw Response and lets exceptions reach the caller.
 */
package com.meldetec.gitamite.helper

import java.net.CookieManager
import okhttp3.JavaNetCookieJar
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Single shared instance, so every screen that imports it shares one cookie store.
 */
val requests = Requests()

class Requests {
    private val cookieManager = CookieManager()
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(JavaNetCookieJar(cookieManager)) // Set cookie manager
        .addInterceptor(PortalRedirect)
        .build()

    fun clearCookieManager() {
        cookieManager.cookieStore.removeAll() // Clear cookies
    }

    fun post(uri: String, multipartBody: MultipartBody): String? {
        // Any exception, from the network or from reading the body, becomes null.
        return try {

            val request =
                Request.Builder().url(uri)
                    .post(multipartBody)
                    .build()

            val response = httpClient.newCall(request).execute()

            response.body.string()
        } catch (e: Exception) {
            return null
        }
    }

    fun get(uri: String): Response {
        val request =
            Request.Builder().url(uri)
                .get()
                .build()

        // execute() blocks the calling thread, so this must run off the main thread, as
        // getAttendance does on Dispatchers.IO.
        return httpClient.newCall(request).execute()
    }
}

// The property's own getter already has the JVM name getRequests.
@JvmName("getSharedRequests")
fun getRequests(): Requests = requests
