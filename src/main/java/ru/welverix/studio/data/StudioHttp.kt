/*
 * Builds the shared HTTP stack. It holds one OkHttp client whose cookie jar and CSRF token store
 * are both backed by a private preferences file, and it creates StudioApi instances bound to any
 * base URL over that client.
 */
package ru.welverix.studio.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class StudioHttp(context: Context) {
    /**
     * Both stores below are given this same preferences file.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("studio_http", Context.MODE_PRIVATE)

    val cookieJar = PersistentCookieJar(prefs)
    val csrfStore = CsrfTokenStore(prefs)

    /**
     * Every api() result reuses this client, so all base URLs share one cookie jar and CSRF
     * interceptor.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .cookieJar(cookieJar)
        .addInterceptor(CsrfTokenInterceptor(csrfStore))
        .build()

    /**
     * Builds a new Retrofit each call, so a base URL without a trailing slash gains one before it
     * is used.
     */
    fun api(baseUrl: String): StudioApi {
        // Retrofit requires the base URL to end with a slash
        val normalized = baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        return Retrofit.Builder()
            .baseUrl(normalized)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(studioGson()))
            .build()
            .create(StudioApi::class.java)
    }
}
