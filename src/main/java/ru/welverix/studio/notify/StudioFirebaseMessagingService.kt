/*
 * Handles push tokens and incoming push messages. A new token is stored and then registered
 * synchronously, so the service thread waits until registration ends. Incoming data becomes a job
 * alert, which is shown only when alerts are enabled in the "studio_state" preferences.
 */
package ru.welverix.studio.notify

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import ru.welverix.studio.logic.studioPushMessage

/** Приём FCM-пушей от сервера и обновление токена устройства. */
class StudioFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Ротация токена: сохраняем и регистрируем сохранённый токен.
        StudioPush.storeToken(this, token)
        runBlocking { StudioPush.registerStored(this@StudioFirebaseMessagingService) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A message whose data does not parse is dropped without any alert.
        val push = studioPushMessage(message.data) ?: return
        if (!JobAlerts.enabled(getSharedPreferences("studio_state", MODE_PRIVATE))) return
        JobAlerts.show(this, push.jobId, push.title, push.body)
    }
}
