package com.meldetec.gitamite.helper

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * With the system property "gitamite.portal" set to a server (http://127.0.0.1:8080, say), every
 * request is sent there instead, keeping its path and query; unset, URLs go out as written.
 */
object PortalRedirect : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val portal = System.getProperty("gitamite.portal")?.toHttpUrlOrNull()
            ?: return chain.proceed(chain.request())
        val url = chain.request().url.newBuilder()
            .scheme(portal.scheme).host(portal.host).port(portal.port).build()
        return chain.proceed(chain.request().newBuilder().url(url).build())
    }
}
