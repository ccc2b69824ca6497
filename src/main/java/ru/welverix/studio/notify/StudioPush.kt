/*
 * Keeps the Firebase messaging token in the "studio_state" preferences and registers or
 * unregisters it with the backend through remote calls. sync and registerStored stop unless
 * JobAlerts reports alerts enabled, and they store the token before sending it. sync always
 * fetches a fresh token, while registerStored reuses the stored one and sends it to the saved last
 * origin. unregister only sends what is already stored.
 */
package ru.welverix.studio.notify

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import ru.welverix.studio.StudioApplication
import ru.welverix.studio.data.PushTokenRequest
import ru.welverix.studio.data.StudioApi
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.SITE_ORIGIN_DEFAULT
import ru.welverix.studio.logic.parseSiteOrigin

/** FCM job alerts; the token is stored on device and registered with the backend. */
object StudioPush {
  private const val KEY_TOKEN = "fcm_token"

  fun storeToken(context: Context, token: String) {
    val trimmed = token.trim()
    // A blank token is dropped, so an empty value never overwrites a stored one.
    if (trimmed.isEmpty()) return
    prefs(context).edit().putString(KEY_TOKEN, trimmed).apply()
  }

  suspend fun sync(context: Context, api: StudioApi) {
    val prefs = prefs(context)
    if (!JobAlerts.enabled(prefs)) return
    // A failed or empty fetch ends sync with nothing stored or sent.
    val fcm = fetchToken() ?: return
    storeToken(context, fcm)
    remote { api.registerPushToken(PushTokenRequest(fcm)) }
  }

  suspend fun unregister(context: Context, api: StudioApi) {
    // The stored token is kept after unregistering.
    val token = prefs(context).getString(KEY_TOKEN, "")?.trim().orEmpty()
    if (token.isEmpty()) return
    remote { api.unregisterPushToken(PushTokenRequest(token)) }
  }

  /** Registers the stored FCM token, fetching one if none is stored, with the backend of the last origin. */
  suspend fun registerStored(context: Context) {
    val app = context.applicationContext as? StudioApplication ?: return
    val prefs = prefs(context)
    if (!JobAlerts.enabled(prefs)) return
    var token = prefs.getString(KEY_TOKEN, "")?.trim().orEmpty()
    // A fresh token is fetched only when nothing usable is stored.
    if (token.isBlank()) token = fetchToken().orEmpty()
    if (token.isEmpty()) return
    storeToken(context, token)
    // A missing or unparsable origin falls back to SITE_ORIGIN_DEFAULT.
    val origin = parseSiteOrigin(prefs.getString("last_origin", "").orEmpty()) ?: SITE_ORIGIN_DEFAULT
    remote { app.http.api(origin).registerPushToken(PushTokenRequest(token)) }
  }

  private suspend fun fetchToken(): String? =
    suspendCancellableCoroutine { cont ->
      val task =
        try {
          FirebaseMessaging.getInstance().token
        } catch (_: Throwable) {
          // If getInstance throws, the caller gets null instead of the exception.
          cont.resume(null)
          return@suspendCancellableCoroutine
        }
      task.addOnCompleteListener { result ->
        if (!cont.isActive) return@addOnCompleteListener
        val token =
          if (result.isSuccessful) result.result?.trim().orEmpty()
          else ""
        // A failed task or blank result both yield null.
        cont.resume(token.ifEmpty { null })
      }
    }

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("studio_state", Context.MODE_PRIVATE)
}
