/*
 * Checks what StudioHttp's client adds to requests and keeps between them, against a local
 * MockWebServer that starts on a free port before each test and shuts down after it. Each test
 * queues replies with enqueue, makes calls through the raw client or the Retrofit api, then reads
 * the recorded requests back with takeRequest in the order they were sent. Every StudioHttp is
 * built on the Robolectric application context, so cookies saved by one instance are read back by
 * a later one, as after a restart.
 */
package ru.welverix.studio.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's HTTP client as [StudioHttp] joins it (cookie jar, CSRF interceptor, Retrofit) and the
 * error mapping of `remote {}`, against a local plain-http MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class StudioHttpTest {
    private val server = MockWebServer()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun start() = server.start(InetAddress.getByName("localhost"), 0)

    @After
    fun stop() = server.shutdown()

    /**
     * Queues an empty 200 reply, then sends one request; every method but GET gets a "{}" body
     * because OkHttp refuses POST and PATCH without one. The response is closed so the connection
     * is free for the next call.
     */
    private fun StudioHttp.send(method: String, path: String, header: String? = null) {
        server.enqueue(MockResponse())
        val body = if (method == "GET") null else "{}".toRequestBody()
        val request = Request.Builder().url(server.url(path)).method(method, body)
        header?.let { request.header("X-CSRF-Token", it) }
        client.newCall(request.build()).execute().close()
    }

    @Test
    fun changingRequestsCarryTheSavedCsrfTokenOnce() {
        val http = StudioHttp(app)
        http.csrfStore.save(" tok ")
        http.send("POST", "/a")
        http.send("GET", "/b")
        http.send("DELETE", "/c", header = "mine")
        http.csrfStore.clear()
        http.send("PATCH", "/d")
        // Requests come back in sending order: the POST carries the saved token with its spaces
        // trimmed, the GET carries none, the DELETE keeps only its own header with no second value
        // added, and the PATCH carries none once the store is cleared.
        assertEquals(listOf("tok"), server.takeRequest().headers.values("X-CSRF-Token"))
        assertNull(server.takeRequest().getHeader("X-CSRF-Token"))
        assertEquals(listOf("mine"), server.takeRequest().headers.values("X-CSRF-Token"))
        assertNull(server.takeRequest().getHeader("X-CSRF-Token"))
    }

    @Test
    fun failuresMapToTheServersTextOrOneByStatus() = runBlocking {
        // api takes the origin without a trailing slash, and server.url("/") ends in one, so the
        // slash is trimmed.
        val api = StudioHttp(app).api(server.url("/").toString().trimEnd('/'))
        fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        reply(401, """{"error":"Сессия истекла"}""")
        reply(401)
        reply(402)
        reply(429)
        reply(503)
        reply(500, "<html>oops</html>")
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        reply(200, "[]")
        // Eight calls in turn, each taking the next queued reply. A 401 with an error field gives
        // the server's text, while a bare 401 and each other status give a fixed text. The HTML
        // body of the 500 is not read, so it falls back to "Ошибка 500", and the dropped
        // connection gives code 0.
        val got = List(8) { remote { api.me() } }
        assertEquals(
            listOf(
                Remote.Fail(401, "Сессия истекла"), Remote.Fail(401, "Не авторизован"),
                Remote.Fail(402, "Недостаточно средств"), Remote.Fail(429, "Слишком много запросов. Подождите немного."),
                Remote.Fail(503, "Раздел выключен"), Remote.Fail(500, "Ошибка 500"), Remote.Fail(0, "Нет сети"),
            ),
            got.take(7),
        )
        // A reply the app can't read keeps its own reason, still without a status.
        val unreadable = got.last() as Remote.Fail
        // The 200 reply is a JSON array where me() reads an object, so the parser's error text is
        // kept as the message.
        assertTrue(unreadable.code == 0 && "BEGIN_OBJECT" in unreadable.message)
        // " Blocked " matches despite its spaces and capital letter, and so does the Russian word,
        // yet "unblocked" does not count, so this is not a plain substring test.
        assertTrue(isBlockedMessage(" Blocked ") && isBlockedMessage("Аккаунт заблокирован"))
        assertFalse(isBlockedMessage("unblocked"))
    }

    @Test
    fun cookiesPersistAcrossRestartsUntilTheyExpire() {
        val http = StudioHttp(app)
        server.enqueue(
            MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/; HttpOnly")
                .addHeader("Set-Cookie", "brief=1; Max-Age=1").addHeader("Set-Cookie", "gone=1; Max-Age=0")
                .addHeader("Set-Cookie", "old=1; Path=/"),
        )
        // The first reply sets four cookies: gone arrives already expired and is never stored, and
        // brief lives for one second.
        http.client.newCall(Request.Builder().url(server.url("/login")).build()).execute().close()
        // The server deletes a cookie by sending it with a past expiry.
        server.enqueue(MockResponse().addHeader("Set-Cookie", "sid=def; Path=/").addHeader("Set-Cookie", "old=; Path=/; Max-Age=0"))
        http.client.newCall(Request.Builder().url(server.url("/next")).build()).execute().close()
        // Discards the recorded /login request so the next take returns the /next one, which
        // carries the three cookies stored so far, in the order they were set.
        server.takeRequest()
        assertEquals("sid=abc; brief=1; old=1", server.takeRequest().getHeader("Cookie"))
        // A new client (the app started again) reads the same cookies back, still host-only.
        val url = server.url("/")
        // A new StudioHttp reads the jar back from storage. sid holds the second reply's value,
        // and old is gone because the second reply resent it with Max-Age=0.
        val restored = StudioHttp(app).cookieJar
        assertEquals(setOf("sid=def", "brief=1"), restored.loadForRequest(url).map { "${it.name}=${it.value}" }.toSet())
        // A subdomain of the same host gets nothing, because none of the cookies came with a
        // Domain attribute.
        assertEquals(emptyList<Any>(), restored.loadForRequest("http://sub.localhost:${url.port}/".toHttpUrl()))
        // Sleeps past brief's one-second Max-Age. After that, both the jar already loaded and a
        // newly built one leave brief out.
        Thread.sleep(1100)
        assertEquals(listOf("sid"), restored.loadForRequest(url).map { it.name })
        assertEquals(listOf("sid"), StudioHttp(app).cookieJar.loadForRequest(url).map { it.name })
        // Signing out clears them for the next start too.
        restored.clear()
        assertEquals(emptyList<Any>(), StudioHttp(app).cookieJar.loadForRequest(url))
    }
}
