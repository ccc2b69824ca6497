/*
 * Shared preference keys and a Gson setup that maps camelCase properties to snake_case JSON names,
 * so iconUrl reads icon_url.
 */
package ru.welverix.studio.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal const val COOKIES_KEY = "cookies_json"
internal const val CSRF_KEY = "csrf_token"

fun studioGson(): Gson = GsonBuilder()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .create()
