package ru.welverix.studio.notify

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.welverix.studio.MainActivity
import ru.welverix.studio.StandInServerTest
import ru.welverix.studio.StudioTestBed
import ru.welverix.studio.screenTexts
import ru.welverix.studio.ui.StudioViewModel

/**
 * Job-ready alerts against the stand-in server: the background watch through the real WorkManager
 * (run by Robolectric's clock), pushed messages and the device token through the messaging service,
 * and the alert's intent back into [MainActivity].
 */
@RunWith(RobolectricTestRunner::class)
class JobAlertsTest : StandInServerTest() {
    private val bed = StudioTestBed(server)
    private val notes = shadowOf(bed.app.getSystemService(NotificationManager::class.java))
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var vm: StudioViewModel

    init {
        // The user allowed alerts when the app asked, and the phone is on a working network.
        shadowOf(bed.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val network = bed.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(network).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        shadowOf(network).setNetworkCapabilities(
            network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { caps ->
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    .forEach { shadowOf(caps).addCapability(it) }
            },
        )
    }

    /** MainActivity (launched by [intent]) signed in through a VK ID stand-in token, as its callback would claim it. */
    private fun signIn(token: String, intent: Intent? = null) {
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        vm = ViewModelProvider(screen.get())[StudioViewModel::class.java]
        bed.waitUntil("the sign-in screen") { screen.get().screenTexts().any { it.startsWith("Войти") } }
        vm.claimProviderToken("vk", token, "")
        bed.waitUntil("signed in") { vm.state.value.loggedIn && vm.state.value.catalog != null }
    }

    private fun push(jobId: String) = Robolectric.buildService(StudioFirebaseMessagingService::class.java)
        .create().get().onMessageReceived(
            RemoteMessage.Builder("studio@fcm.googleapis.com")
                .setData(mapOf("type" to "studio_job", "job_id" to jobId, "status" to "success", "title" to "Палитра"))
                .build(),
        )

    @Test
    fun aJobFinishingInTheBackgroundPostsAnAlertThatOpensIt() {
        signIn("vk-standin-watch")
        vm.setImagePrompt("кот на крыше")
        vm.generateImage()
        bed.waitUntil("the job") { vm.state.value.jobs.any { it.isActive } }
        val jobId = vm.state.value.jobs.first { it.isActive }.id!!
        screen.pause().stop()
        // ProcessLifecycleOwner reports the stop after its delay; the watch then polls every 15 s.
        bed.waitUntil("the alert", 30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            notes.allNotifications.isNotEmpty()
        }
        val alert = notes.allNotifications.single()
        assertEquals("Готово", alert.extras.getString("android.text"))

        // The user taps it: the system hands its intent to the running singleTask activity.
        screen.newIntent(shadowOf(alert.contentIntent).savedIntent).restart().resume()
        bed.waitUntil("the viewer") { vm.state.value.viewerJobId == jobId }
    }

    @Test
    fun aPushedMessagePostsAnAlertUnlessAlertsAreOff() {
        signIn("vk-standin-push")
        push("p1")
        assertEquals("Палитра", notes.allNotifications.single().extras.getString("android.title"))
        // The same job is announced once.
        push("p1")
        vm.setNotifyReady(false)
        push("p2")
        assertEquals(1, notes.allNotifications.size)
    }

    @Test
    fun anAlertTappedBeforeSignInOpensItsJobOnceSignedIn() {
        push("p3")
        // A fresh launch from the alert while signed out keeps the job until the history is loaded.
        signIn("vk-standin-later", shadowOf(notes.allNotifications.single().contentIntent).savedIntent)
        bed.waitUntil("the viewer") { vm.state.value.viewerJobId == "p3" }
    }

    @Test
    fun theDeviceTokenIsRegisteredAndDroppedOnSignOut() {
        signIn("vk-standin-token")
        Robolectric.buildService(StudioFirebaseMessagingService::class.java).create().get().onNewToken(" fcm-1 ")
        assertEquals(setOf("fcm-1"), server.pushTokens("vk:vk-standin-token"))
        vm.logout()
        bed.waitUntil("signed out") { !vm.state.value.loggedIn }
        assertTrue(server.pushTokens("vk:vk-standin-token").isEmpty())
    }
}
