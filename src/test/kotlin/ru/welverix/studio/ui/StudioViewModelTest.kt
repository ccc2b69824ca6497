/*
 * Runs the real StudioViewModel inside Robolectric against a local HTTPS MockWebServer. The
 * companion's @BeforeClass makes the JVM trust a certificate generated for this run. @Before
 * installs a dispatcher keyed on the request path, starts the server and records an upload URL.
 * signedIn stores the server's address in the typed_host preference, builds the model and waits
 * until it is signed in with a catalog loaded. Tests reassign firstPage between refreshes to
 * change what the jobs route answers. until pumps the main looper and checks the model's state.
 */
package ru.welverix.studio.ui

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.welverix.studio.StudioApplication

/**
 * The model's own rules, driven through the real StudioViewModel in the real StudioApplication.
 * A small HTTPS MockWebServer answers the few routes these rules pass through.
 */
@RunWith(RobolectricTestRunner::class)
class StudioViewModelTest {
    private val server = MockWebServer()
    /**
     * The dispatcher reads this on every request, so reassigning it changes the next /jobs answer.
     * j2 is older yet listed first, which makes the model's sorting visible.
     */
    private var firstPage = """[{"id":"j2","status":"success","created_at":"2026-01-01T10:00"},
        {"id":"j1","status":"success","created_at":"2026-01-02T10:00"}]"""
    /**
     * This is returned inside every successful image generation answer.
     */
    private var job9 = """{"id":"j9","status":"queued","created_at":"2026-01-05T10:00"}"""

    /**
     * m1 generates in two sizes, m1e edits with up to two input photos, and m2 has resolution
     * tiers. Version v1 pairs m1 with m1e, while v2 has only m2.
     */
    private val catalog = """{"success":true,
      "image_models":[
        {"id":"m1","supports_generation":true,"supports_sizes":["1:1","16:9"]},
        {"id":"m1e","supports_edit":true,"supports_sizes":["1:1"],"max_input_images":2},
        {"id":"m2","supports_generation":true,"supports_sizes":["9:16"],"supports_resolution":true,
         "supported_resolutions":["1K","2K"]}],
      "image_families":[{"id":"flux","name":"Flux","version_models":[
        {"id":"v1","generation_model_id":"m1","edit_model_id":"m1e"},
        {"id":"v2","generation_model_id":"m2"}]}]}"""

    /** Read once after start: server.url takes the server's lock, which shutdown holds while it waits. */
    @Volatile private var uploadUrl = ""

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Before
    fun start() {
        // The second argument is false, so the server takes TLS directly instead of acting as a
        // tunnelling proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // Requests for /jobs with no offset get firstPage. Any offset gets a fixed page of
                // j3 plus a repeated j1. Every unlisted path answers 404 with a JSON error.
                return when (url.encodedPath) {
                    "/videos/api/mobile/origins" -> json("""{"success":true,"origins":[]}""")
                    "/videos/api/mobile/session" -> json("""{"authenticated":true,"csrf_token":"t"}""")
                    "/api/studio/catalog" -> json(catalog)
                    "/api/studio/me" -> json("""{"success":true,"balance":100}""")
                    "/api/studio/upload" -> json("""{"success":true,"url":"$uploadUrl"}""")
                    "/api/studio/generate/image" -> json("""{"success":true,"job":$job9}""")
                    "/api/studio/jobs" -> json(
                        if (url.queryParameter("offset") == null) """{"success":true,"jobs":$firstPage}"""
                        else """{"success":true,"jobs":[{"id":"j3","created_at":"2026-01-03T10:00"},{"id":"j1"}]}""",
                    )
                    else -> MockResponse().setResponseCode(404).setBody("""{"error":"нет"}""")
                }
            }
        }
        // The server binds to localhost so the certificate's subject alternative name matches the
        // host. Port 0 lets the system pick a free port.
        server.start(java.net.InetAddress.getByName("localhost"), 0)
        uploadUrl = server.url("/u/sent.png").toString()
    }

    @After
    fun stop() = server.shutdown()

    /** A model pointed at the server through the site address the settings page keeps. */
    private fun signedIn(): StudioViewModel {
        val app = ApplicationProvider.getApplicationContext<StudioApplication>()
        // commit writes synchronously, so the address is stored before the model below is created.
        app.statePrefs.edit().putString("typed_host", "localhost:${server.port}").commit()
        return StudioViewModel(app).also { vm -> until(vm) { it.loggedIn && it.catalog != null } }
    }

    private fun until(vm: StudioViewModel, done: (StudioUiState) -> Boolean) {
        // This allows up to 600 rounds of idling plus a 10 ms sleep. Network work finishes off the
        // main thread and posts back, so the sleep gives it time to arrive.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(vm.state.value)) return
            Thread.sleep(10)
        }
        fail("state never settled: ${vm.state.value}")
    }

    private fun photo(name: String): Uri {
        val app = ApplicationProvider.getApplicationContext<StudioApplication>()
        // The bytes are arbitrary, because the upload route answers with uploadUrl whatever it
        // receives.
        return Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) })
    }

    @Test
    fun choicesFollowTheCatalogAndTheInputs() {
        val vm = signedIn()
        with(vm.state.value) {
            // Defaults are the first family, its first version, that version's generation model
            // and the model's first size.
            assertEquals(listOf("flux", "v1", "m1", "1:1"), listOf(imageFamilyId, imageVersionId, imageModelId, imageAspect))
        }
        vm.setImageAspect("16:9")
        // The aspect is set to 16:9 first, so switching to v2 has to replace it.
        vm.setImageVersion("v2")
        // m2 has no 16:9, so the aspect falls back to its first size and a resolution tier is picked.
        with(vm.state.value) { assertEquals(listOf("m2", "9:16", "1K"), listOf(imageModelId, imageAspect, imageResolution)) }
        vm.setImageVersion("v1")
        // Photos switch the menu to edit models, and m1e takes two photos: the newest two stay.
        listOf("a", "b", "c").forEach { vm.addImagePhoto(photo("$it.jpg")) }
        with(vm.state.value) {
            assertEquals("m1e", imageModelId)
            assertEquals(listOf("b.jpg", "c.jpg"), imagePhotos.map { it.preview.substringAfterLast('/') })
        }
    }

    @Test
    fun historyIsMergedSortedAndPaged() {
        val vm = signedIn()
        // j1 has the later created_at, so it sorts ahead of j2 although the server listed it
        // second.
        assertEquals(listOf("j1", "j2"), vm.state.value.jobs.map { it.id })
        // This request carries an offset, so the dispatcher answers with the j3 page.
        vm.loadMoreHistory()
        until(vm) { !it.historyLoadingMore }
        // The repeated j1 is dropped, and a page shorter than 50 ends the history.
        assertEquals(listOf("j3", "j1", "j2"), vm.state.value.jobs.map { it.id })
        // The second page holds two jobs, fewer than 50.
        assertTrue(vm.state.value.historyEnd)
    }

    @Test
    fun keptInputsTakeTheFinishedJobsDurableLinks() {
        val vm = signedIn()
        vm.setImagePrompt("кот")
        vm.addImagePhoto(photo("cat.jpg"))
        // The photo must finish uploading before generation, or generateImage would have no URL to
        // send.
        until(vm) { s -> s.imagePhotos.all { it.url != null } && !s.uploading }
        vm.generateImage()
        until(vm) { s -> s.jobs.any { it.id == "j9" } && !s.submitting }
        // Jobs the server does not list stay in the merged history, newest first.
        firstPage = "[]"
        vm.refresh()
        until(vm) { !it.refreshing }
        assertEquals(listOf("j9", "j1", "j2"), vm.state.value.jobs.map { it.id })
        val durable = server.url("/stored/cat.png").toString()
        // The job now reports success and names the stored copy of its input.
        firstPage = """[{"id":"j9","status":"success","input_urls":["$durable"],"created_at":"2026-01-05T10:00"}]"""
        vm.refresh()
        until(vm) { s -> s.jobs.first().status == "success" }
        // The kept photo's upload URL is replaced by the durable link taken from the finished job.
        assertEquals(durable, vm.state.value.imagePhotos.single().url)
    }

    companion object {
        /**
         * One certificate serves every test in the class; it is created once when the companion
         * loads.
         */
        private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

        /** The JVM, not the app, trusts the server's certificate made for this run. */
        @JvmStatic
        @BeforeClass
        fun trust() {
            val store = KeyStore.getInstance("PKCS12").apply {
                // load(null, null) initialises an empty store before the entry is added.
                load(null, null)
                setCertificateEntry("stand-in", cert.certificate)
            }
            // The trust store lives in a temporary file that is removed when the JVM exits.
            val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "secret".toCharArray()) }
            // JSSE reads these properties when it builds its default trust manager, so they must
            // be set before the first default TLS context; @BeforeClass runs before any test does.
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "secret")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
