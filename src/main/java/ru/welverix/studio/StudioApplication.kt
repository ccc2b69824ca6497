/*
 * Holds app-wide singletons: onCreate builds the shared StudioHttp and the "studio_state"
 * preferences, then initializes VK ID, and an init failure there is swallowed.
 */
package ru.welverix.studio

import android.app.Application
import android.content.SharedPreferences
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.vk.id.VKID
import ru.welverix.studio.data.StudioHttp

class StudioApplication : Application(), ImageLoaderFactory {

    lateinit var http: StudioHttp
        private set
    lateinit var statePrefs: SharedPreferences
        private set

    /**
     * Coil reuses the app's OkHttp client, so this needs http to have been set in onCreate first.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient(http.client)
        .crossfade(true)
        .build()

    override fun onCreate() {
        super.onCreate()
        http = StudioHttp(this)
        statePrefs = getSharedPreferences("studio_state", MODE_PRIVATE)
        runCatching { VKID.init(this) }
    }
}
