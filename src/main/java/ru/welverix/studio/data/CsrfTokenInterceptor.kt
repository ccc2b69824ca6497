/*
 * Adds the CSRF token from CsrfTokenStore as an X-CSRF-Token header to POST, PUT, PATCH and DELETE
 * requests, reading the store again on every call and passing all other methods through unchanged.
 */
package ru.welverix.studio.data

import okhttp3.Interceptor
import okhttp3.Response

class CsrfTokenInterceptor(private val csrfStore: CsrfTokenStore) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.method
        val isMutation = method == "POST" || method == "PUT" || method == "PATCH" || method == "DELETE"
        if (!isMutation) return chain.proceed(request)

        // Не дублировать, если уже выставлен
        if (request.header("X-CSRF-Token") != null) return chain.proceed(request)

        val token = csrfStore.load()
        // A blank or missing token sends the request without the header instead of with an empty
        // value.
        if (token.isBlank()) return chain.proceed(request)

        val ensured = request.newBuilder()
            .header("X-CSRF-Token", token)
            .build()
        return chain.proceed(ensured)
    }
}
