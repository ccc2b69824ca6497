package ru.welverix.studio

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.welverix.studio.ui.StudioTab
import ru.welverix.studio.ui.StudioUiState
import ru.welverix.studio.ui.UpdatePhase

/**
 * The jobs that cross the network once signed in, through the launched app against the stand-in
 * server: a photo job from upload to a finished, deleted result; paying for one; the update; and
 * the server's answers that end or renew the session.
 */
@RunWith(RobolectricTestRunner::class)
class JobFlowTest : LaunchedAppTest() {
    /** Signed in with a VK ID token, as the login screen's SDK callback hands it on. */
    private fun signedIn(token: String) = launch().also { app ->
        app.until("the boot") { !it.booting }
        app.model.claimProviderToken("vk", token, "")
        app.until("signed in") { it.loggedIn && it.catalog != null }
    }

    /** Lets the model's timed polls run, a second of the main clock at a time. */
    private fun ActivityController<MainActivity>.polled(what: String, done: (StudioUiState) -> Boolean) =
        until(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); done(it) }

    @Test
    fun photoJobIsUploadedPolledToDoneAndDeleted() {
        val app = signedIn("vk-jobs")
        assertEquals("palette-1", app.state.imageModelId)
        // A picked photo, read through the app's content resolver (a file Uri: a provider's
        // descriptors need java.io opened to Robolectric, which the build does not do).
        val photo = File(bed.app.cacheDir, "cat.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        app.model.addImagePhoto(Uri.fromFile(photo))
        app.until("the upload") { it.imagePhotos.singleOrNull()?.url?.startsWith(server.origin) == true }
        app.model.setImagePrompt("кот на крыше")
        app.model.generateImage()
        app.polled("the finished job") { it.jobs.singleOrNull()?.status == "success" }
        val job = app.state.jobs.single()
        assertEquals(app.state.imagePhotos.single().url, job.inputUrls!!.single())
        assertTrue(job.resultUrls!!.single().startsWith(server.origin))

        app.model.beginHistorySelection(job.id!!)
        app.model.deleteSelectedHistory()
        app.until("the deletion") { it.jobs.isEmpty() && !it.historyDeleting }
        app.model.refresh()
        app.until("the reload") { !it.refreshing }
        assertTrue(app.state.jobs.isEmpty())
    }

    @Test
    fun unpaidJobOffersATopUpThatStaysPendingUntilPaid() {
        val app = signedIn("vk-wallet")
        app.model.setImageVersion("2")
        app.model.setImagePrompt("закат")
        app.model.generateImage()
        app.until("the refusal") { !it.submitting && it.offerTopup }
        assertEquals("Недостаточно средств", app.state.formError)

        app.model.openTopup()
        assertEquals(StudioTab.Wallet, app.state.tab)
        app.model.setWalletAmount("150")
        app.model.startTopup()
        val payment = started("the payment page").data.toString()
        assertTrue(payment.startsWith("${server.origin}/pay/"))
        // The wallet polls the payment, which billing leaves pending: nothing is credited.
        repeat(12) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(50) }
        assertEquals(listOf(0.0, null), listOf(app.state.balance, app.state.walletMessage))
        assertTrue(bed.app.statePrefs.contains("pending_topup"))
        assertTrue(server.markPaid(payment.substringAfterLast('/')))
        app.polled("the credit") { it.walletMessage == "Зачислено" }
        assertEquals(150.0, app.state.balance!!, 0.0)
    }

    @Test
    fun updateIsFoundDownloadedAndHandedToTheInstaller() {
        val app = launch()
        app.until("the update offer") { it.update != null && it.updatePrompt }
        app.model.startUpdateDownload()
        app.until("the download") { it.updateDownload.phase == UpdatePhase.Ready }
        val file = File(app.state.updateDownload.filePath)
        assertEquals(app.state.update!!.fileSizeBytes, file.length())
        assertTrue(app.model.openDownloadedUpdate(app.get()))
        val install = started("the installer")
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ru.welverix.studio.files", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun serverAnswersRenewOrEndTheSession() {
        val app = signedIn("vk-errors")
        // A forgotten CSRF token fails the request once and is fetched anew; the next one goes through.
        server.dropCsrfToken("vk:vk-errors")
        app.model.setImagePrompt("лес")
        app.model.generateImage()
        app.until("the CSRF refusal") { !it.submitting && it.formError != null }
        assertTrue(app.state.loggedIn && app.state.jobs.isEmpty())
        app.model.generateImage()
        app.until("the job") { !it.submitting && it.jobs.size == 1 }

        server.expireSessions("vk:vk-errors")
        app.model.refresh()
        app.until("signed out") { !it.loggedIn && !it.refreshing }
        assertEquals(listOf("Не авторизован", 0), listOf(app.state.authError, app.state.jobs.size))

        app.model.claimProviderToken("vk", "vk-errors", "")
        app.until("signed in again") { it.loggedIn && it.catalog != null }
        server.blockAccount("vk:vk-errors")
        app.model.refresh()
        app.until("blocked") { !it.loggedIn && !it.refreshing }
        assertEquals("Ваш доступ к сайту заблокирован.", app.state.authError)
    }
}
