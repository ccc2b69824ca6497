// Stand-in for the VK ID SDK, which no registry here serves: a sign-in service, so it does not sign
// anyone in with VK. It keeps only the members the app calls and hands the app an access token made
// on the spot (or a cancel), as the real SDK would after its own screens.
package com.vk.id

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.vk.id.auth.VKIDAuthCallback
import java.util.UUID

class VKID private constructor() {

    /** Answers on the main thread, as the SDK does once its screens close. */
    fun authorize(callback: VKIDAuthCallback) {
        Handler(Looper.getMainLooper()).post {
            if (cancelNext) {
                cancelNext = false
                callback.onFail(VKIDAuthFail.Canceled("cancelled"))
            } else {
                val userId = (UUID.randomUUID().mostSignificantBits ushr 1) % 1_000_000_000L
                callback.onAuth(AccessToken("vk-standin-" + UUID.randomUUID(), userId))
            }
        }
    }

    companion object {
        private var initialized: VKID? = null

        /** The stand-in's cancel path: the next authorize ends as if the user backed out. */
        @Volatile
        var cancelNext = false

        fun init(context: Context) {
            if (initialized == null) initialized = VKID()
        }

        val instance: VKID
            get() = checkNotNull(initialized) { "VKID.init was not called" }
    }
}

class AccessToken(val token: String, val userID: Long)

sealed class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
    class FailedApiCall(description: String) : VKIDAuthFail(description)
}
