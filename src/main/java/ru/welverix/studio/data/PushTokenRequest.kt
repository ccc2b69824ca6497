package ru.welverix.studio.data

/** The device's FCM token, registered with or removed from the backend. */
data class PushTokenRequest(val token: String)
