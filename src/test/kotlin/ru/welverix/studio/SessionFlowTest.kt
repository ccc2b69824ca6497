package ru.welverix.studio

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.vk.id.VKID
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.welverix.studio.ui.StudioUiState
import ru.welverix.studio.ui.StudioViewModel

/** Launches [MainActivity] against the stand-in server. */
abstract class LaunchedAppTest : StandInServerTest() {
    protected lateinit var bed: StudioTestBed

    @Before
    fun startApp() {
        bed = StudioTestBed(server)
    }

    protected fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    protected val ActivityController<MainActivity>.model: StudioViewModel
        get() = ViewModelProvider(get())[StudioViewModel::class.java]

    protected val ActivityController<MainActivity>.state: StudioUiState get() = model.state.value

    /** The next activity the app asked the system to start. */
    protected fun started(what: String): Intent {
        var intent: Intent? = null
        bed.waitUntil(what) { shadowOf(bed.app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    protected fun ActivityController<MainActivity>.until(what: String, done: (StudioUiState) -> Boolean) =
        bed.waitUntil(what) { done(state) }
}

/**
 * Boot and the sign-in round trips through the launched app against the stand-in server: the web
 * sign-in through a browser and the deep link back, the native SDKs, sign-out.
 */
@RunWith(RobolectricTestRunner::class)
class SessionFlowTest : LaunchedAppTest() {
    private fun ActivityController<MainActivity>.signInScreen() =
        bed.waitUntil("the sign-in screen") { !state.booting && "Войти через VK" in get().screenTexts() }

    /** Opens the page the app handed to the system as a browser would; returns where it sends back. */
    private fun browseSignIn(): String {
        val page = started("the sign-in page").data.toString()
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        return browser.newCall(Request.Builder().url(page).build()).execute().use {
            assertEquals(302, it.code)
            it.header("Location")!!
        }
    }

    private fun ActivityController<MainActivity>.signOut() {
        get().click("Настройки")
        bed.waitUntil("the settings") { "Выйти" in get().screenTexts() }
        get().click("Выйти")
        signInScreen()
    }

    @Test
    fun webSignInClaimsItsCodeOnceAndOutlivesARestart() {
        val first = launch()
        first.signInScreen()
        assertEquals(server.origin, first.state.siteOrigin)
        first.get().click("Войти через VK")
        val back = browseSignIn()
        first.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        first.until("signed in") { it.loggedIn && it.catalog != null }
        val processObservers = { (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount }
        val following = processObservers()
        first.pause().stop().destroy()

        // A new activity and model find the session by the kept cookie; the cleared model no
        // longer follows the process.
        val second = launch()
        second.until("signed in again") { it.loggedIn && it.catalog != null }
        assertEquals(following, processObservers())
        second.signOut()
        second.get().click("Войти через Яндекс")
        val fresh = browseSignIn()
        // The spent code, sent with the pending sign-in's nonce and request, is refused by the server.
        val code = Regex("mobile_code=[^&]+")
        second.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(fresh.replace(code, code.find(back)!!.value))))
        second.until("the refusal") { it.authError == "Вход не подтверждён" && !it.authBusy }
        assertTrue(!second.state.loggedIn)
        second.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(fresh)))
        second.until("signed in with the fresh code") { it.loggedIn }
    }

    @Test
    fun nativeSdksClaimTheirProviderTokens() {
        listOf("com.vkontakte.android", "ru.yandex.mail").forEach {
            shadowOf(bed.app.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
        val activity = launch()
        activity.signInScreen()
        // Backing out of the VK screen leaves the app signed out with its buttons free again.
        VKID.cancelNext = true
        activity.get().click("Войти через VK")
        activity.until("the cancel") { !it.authBusy }
        assertTrue(!activity.state.loggedIn && shadowOf(bed.app).nextStartedActivity == null)
        activity.get().click("Войти через VK")
        activity.until("signed in with VK") { it.loggedIn && it.accountName.startsWith("VK ") }
        activity.signOut()
        activity.get().click("Войти через Яндекс")
        activity.until("signed in with Yandex") { it.loggedIn && it.accountName.startsWith("Яндекс ") }
    }
}
