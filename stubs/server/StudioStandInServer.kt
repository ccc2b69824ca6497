/*
 * Stand-in for the studio server (not the real one, which can't be had here): okhttp's MockWebServer
 * over HTTPS with a certificate made at start, answering the app's routes from its own state. It is
 * also the sign-in service (straight back with a one-time code) and the billing service (a top-up
 * stays pending for ever; only test code may mark it paid). It makes no AI media (StandInMedia.kt).
 */
package standin.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.net.ssl.SSLContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * [start] it, point the app at [origin], make the JVM trust it with [trustInJvm], [shutdown] at the
 * end. Test hooks are plain members: [markPaid], [blockAccount], [expireSessions], [dropCsrfToken],
 * [pushTokens]. An account key is the device id for the web sign-in and "<provider>:<access token>"
 * for a native SDK token; a null key means every account.
 */
class StudioStandInServer {
    private val server = MockWebServer()
    private val lock = Any()
    private val random = SecureRandom()
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val certificate = HeldCertificate.Builder()
        .commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
    private val startedAt = System.currentTimeMillis()
    private var lastStamp = 0L
    private var nextTransaction = 1
    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val codes = HashMap<String, PendingCode>()
    private val usedPairs = HashSet<String>()
    private val media = HashMap<String, Pair<String, ByteArray>>()
    private val uploads = HashMap<String, Upload>()
    private val jobs = LinkedHashMap<String, Job>()
    private val payments = LinkedHashMap<String, Payment>()

    /**
     * "https://localhost:<port>", set by [start]. Read once: server.port takes the server's lock, which
     * shutdown holds while it waits for the requests in flight, and routes build links from this.
     */
    @Volatile var origin = ""
        private set

    fun start(port: Int = 0) {
        val sockets = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory()
        // Sets up the JDK's TLS classes now, while its own EC parameters are found first: Robolectric
        // later puts Conscrypt first, whose parameters the JDK's named groups can't be built from.
        sockets.createSocket().close()
        server.useHttps(sockets, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                runCatching { route(request) }.getOrElse { error(500, it.message ?: "Ошибка сервера") }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        origin = "https://localhost:${server.port}"
    }

    fun shutdown() = server.shutdown()

    /**
     * Makes this JVM, not the app, trust the certificate. OkHttp's platform trust manager (JDK or
     * Conscrypt, as under Robolectric) reads the `javax.net.ssl.trustStore` written here when a client
     * is built, so call it before the Application starts; the default SSLContext serves the rest.
     */
    fun trustInJvm() {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", certificate.certificate) }
        val file = File.createTempFile("studio-stand-in", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        SSLContext.setDefault(HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslContext())
    }

    /** The billing side reports the payment done: it credits its account, once. */
    fun markPaid(label: String): Boolean = synchronized(lock) {
        val payment = payments[label]?.takeIf { it.status == "pending" } ?: return false
        payment.status = "paid"
        payment.owner.credit(payment.amount, "topup", "Пополнение")
        true
    }

    fun blockAccount(key: String? = null) = synchronized(lock) { accountsFor(key).forEach { it.blocked = true } }

    /** Ends the sessions: the app's cookie no longer signs it in (401). */
    fun expireSessions(key: String? = null) = synchronized(lock) { sessions.values.removeIf { it.account in accountsFor(key) } }

    /** Forgets the sessions' csrf tokens: changing requests get 403 until the app asks for a new one. */
    fun dropCsrfToken(key: String? = null) = synchronized(lock) {
        sessions.values.filter { it.account in accountsFor(key) }.forEach { it.csrf = null }
    }

    fun pushTokens(key: String? = null): Set<String> = synchronized(lock) { accountsFor(key).flatMap { it.pushTokens }.toSet() }

    private fun accountsFor(key: String?) = accounts.values.filter { key == null || it.key == key }

    // --- routes ---------------------------------------------------------------------------------

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath.trimStart('/')
        when ("${r.method} $path") {
            "GET videos/api/mobile/origins" -> return ok("success" to true, "origins" to listOf(origin))
            "GET videos/api/mobile/session" -> return session(r)
            "POST videos/api/mobile/session/claim" -> return claim(r.json())
            "POST videos/api/mobile/session/claim-provider" -> return claimProvider(r.json())
            // The app clears its cookies before this call, so it is answered with or without a session.
            "POST videos/api/mobile/logout" -> {
                sessionOf(r)?.let { sessions.remove(it.id) }
                return ok("success" to true).addHeader("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0")
            }
            "GET videos/mobile/auth/start" -> return authStart(r)
            "GET api/studio/app-update" -> return appUpdate()
            "GET downloads/$UPDATE_FILE" -> return file("application/vnd.android.package-archive", updatePackage(UPDATE_VERSION))
        }
        if (r.method == "GET" && path.startsWith("media/")) return media(path.removePrefix("media/"))
        if (r.method == "GET" && path.startsWith("pay/")) {
            return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><p>Тестовый платёж: не проводится.</p></body></html>")
        }
        if (!path.startsWith("api/studio/")) return error(404, "Не найдено")
        // The studio routes want a signed-in, unblocked session; changing ones also its csrf token.
        val session = sessionOf(r)
        val account = session?.account ?: return error(401, "Не авторизован")
        if (account.blocked) return error(403, "blocked")
        if (r.method == "POST" && (session.csrf == null || r.getHeader("X-CSRF-Token") != session.csrf)) {
            return error(403, "CSRF token invalid")
        }
        val studioPath = path.removePrefix("api/studio/")
        val jobPath = Regex("jobs/([^/]+)(/regenerate)?").matchEntire(studioPath)?.groupValues
        return when ("${r.method} $studioPath") {
            "GET me" -> ok("success" to true, "balance" to account.balance, "free_generations" to account.freeUsed,
                "transactions" to account.transactions.asReversed())
            "GET catalog" -> catalog()
            "POST topup" -> topup(account, r.json())
            "POST topup/check" -> topupCheck(account, r.json())
            "POST upload" -> upload(r)
            "GET jobs" -> jobsPage(account, r)
            "POST jobs/delete" -> deleteJobs(account, r.json().strings("ids"))
            "POST generate/image" -> generateImage(account, r.json())
            "POST generate/video" -> generateVideo(account, r.json())
            "POST push/register", "POST push/unregister" -> {
                val token = r.json().text("token").trim()
                if (token.isEmpty()) return ok("success" to false, "error" to "Нет токена")
                if (studioPath.endsWith("/register")) account.pushTokens.add(token) else account.pushTokens.remove(token)
                ok("success" to true)
            }
            else -> {
                val job = jobPath?.let { jobs[it[1]] }?.takeIf { it.owner == account } ?: return error(404, "Не найдено")
                when ("${r.method} ${jobPath?.get(2)}") {
                    "GET " -> { advance(job); ok("success" to true, "job" to job, "balance" to account.balance) }
                    "POST /regenerate" -> if (job.kind == "video") generateVideo(account, job.request) else generateImage(account, job.request)
                    else -> error(405, "Не поддерживается")
                }
            }
        }
    }

    // --- sign-in ----------------------------------------------------------------------------------

    /** Anyone gets a session (and a csrf token); only a claimed one is authenticated. */
    private fun session(r: RecordedRequest): MockResponse {
        val current = sessionOf(r)
        if (current?.account?.blocked == true) return error(403, "blocked")
        val session = current ?: newSession(null)
        if (session.csrf == null) session.csrf = token()
        val reply = ok("authenticated" to (session.account != null), "csrf_token" to session.csrf,
            "user" to session.account?.let { mapOf("nickname" to it.nickname) })
        return if (current == null) reply.withCookie(session) else reply
    }

    /** No provider page: the browser goes straight back to the app's redirect with a one-time code. */
    private fun authStart(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val redirect = url.queryParameter("app_redirect").orEmpty()
        val (deviceId, nonce, requestId) = listOf("device_id", "nonce", "request_id").map { url.queryParameter(it).orEmpty() }
        val target = runCatching { URI(redirect) }.getOrNull()
        val allowed = target != null && (if (target.scheme == "https") target.path == "/studio-app/auth/complete"
            else target.scheme != null && target.scheme != "http" && target.host == "auth")
        if (url.queryParameter("provider") !in PROVIDERS || !allowed || listOf(deviceId, nonce, requestId).any { !it.matches(HEX) }) {
            return MockResponse().setResponseCode(400).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><p>Неверная ссылка входа.</p></body></html>")
        }
        val code = token()
        codes[code] = PendingCode(deviceId, nonce, requestId, System.currentTimeMillis())
        val query = "mobile_code=$code&mobile_nonce=$nonce&mobile_request=$requestId"
        return MockResponse().setResponseCode(302).setHeader("Location", redirect + (if ('?' in redirect) "&" else "?") + query)
    }

    /** Takes a code from [authStart] once, for the device, nonce and request it was made for. */
    private fun claim(body: JsonObject): MockResponse {
        val pending = codes.remove(body.text("code"))
            ?.takeIf { System.currentTimeMillis() - it.madeAt < CODE_TTL_MS } ?: return refused("invalid_token")
        if (listOf(pending.deviceId, pending.nonce, pending.requestId) != listOf("device_id", "nonce", "request_id").map { body.text(it) }) {
            return refused("missing_binding")
        }
        return signIn(accounts.getOrPut(pending.deviceId) { Account(pending.deviceId, "Гость ${pending.deviceId.take(6)}") })
    }

    /** A native SDK token can't be checked with its provider here: any non-blank one is taken, once per nonce. */
    private fun claimProvider(body: JsonObject): MockResponse {
        val provider = body.text("provider").trim().lowercase()
        val accessToken = body.text("access_token").trim()
        if (provider !in PROVIDERS) return refused("invalid_provider")
        if (accessToken.isEmpty()) return refused("missing_token")
        if (listOf("device_id", "nonce", "request_id").any { !body.text(it).matches(HEX) }) return refused("missing_binding")
        if (!usedPairs.add(body.text("nonce") + ":" + body.text("request_id"))) return refused("invalid_token")
        val key = "$provider:$accessToken"
        val name = body.text("provider_user_id").ifBlank { accessToken.takeLast(6) }
        return signIn(accounts.getOrPut(key) { Account(key, (if (provider == "vk") "VK " else "Яндекс ") + name) })
    }

    private fun signIn(account: Account): MockResponse {
        if (account.blocked) return refused("blocked")
        val session = newSession(account)
        return ok("authenticated" to true, "csrf_token" to session.csrf, "user" to mapOf("nickname" to account.nickname)).withCookie(session)
    }

    private fun refused(reason: String) = ok("authenticated" to false, "error" to reason)

    private fun newSession(account: Account?) = Session(token(), token(), account).also { sessions[it.id] = it }

    private fun sessionOf(r: RecordedRequest): Session? = r.getHeader("Cookie").orEmpty().split(";")
        .map { it.trim().split("=", limit = 2) }.firstOrNull { it[0] == COOKIE && it.size == 2 }?.let { sessions[it[1]] }

    private fun MockResponse.withCookie(session: Session) = addHeader("Set-Cookie", "$COOKIE=${session.id}; Path=/; Secure; HttpOnly")

    // --- update, catalog, wallet ----------------------------------------------------------------

    /** Always newer than the running app: the package is dated at server start. */
    private fun appUpdate() = ok("available" to true, "download_url" to "$origin/downloads/$UPDATE_FILE", "file_name" to UPDATE_FILE,
        "file_size_bytes" to updatePackage(UPDATE_VERSION).size, "file_updated_at" to startedAt,
        "artifact_key" to "studio-$UPDATE_VERSION-$startedAt", "title" to "Доступна версия $UPDATE_VERSION",
        "body" to "Исправления и улучшения.", "force" to false)

    private fun catalog() = ok(
        "success" to true,
        "image_models" to IMAGE_MODELS,
        "image_families" to listOf(family("palette", "Палитра", "version_models",
            mapOf("id" to "1", "label" to "1.0", "generation_model_id" to "palette-1", "edit_model_id" to "palette-1"),
            mapOf("id" to "2", "label" to "2.0", "generation_model_id" to "palette-2", "edit_model_id" to "palette-2-edit"))),
        "cutout_models" to IMAGE_MODELS.filter { it.layerDecomposition },
        "video_t2v" to VIDEO_MODELS.filter { !it.needsPhoto },
        "video_i2v" to VIDEO_MODELS.filter { it.needsPhoto },
        "video_families" to listOf(
            family("motion", "Движение", "variants",
                mapOf("id" to "1", "label" to "1.0", "t2v_model_id" to "motion-1-t2v", "i2v_model_id" to "motion-1-i2v", "i2v_max_images" to 1)),
            family("seedance", "Seedance", "variants", mapOf("id" to "2", "label" to "2.0", "t2v_model_id" to "seedance-2-0"))),
        "cutout_icon_url" to "$origin/media/icon/cutout.png",
    )

    private fun family(id: String, name: String, listKey: String, vararg items: Map<String, Any>) =
        mapOf("id" to id, "name" to name, "icon_url" to "$origin/media/icon/$id.png", listKey to items.toList())

    private fun topup(account: Account, body: JsonObject): MockResponse {
        val amount = body.get("amount")?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
        if (amount < 10 || amount > 15000) return ok("success" to false, "error" to "Сумма от 10 до 15000")
        val label = "t_" + token().take(16)
        val payment = Payment(label, amount, "$origin/pay/$label", "pending", stamp(), account).also { payments[label] = it }
        return ok("success" to true, "payment" to payment)
    }

    /** The request's one field is the label (whatever its key); a payment counts only once paid. */
    private fun topupCheck(account: Account, body: JsonObject): MockResponse {
        val label = body.entrySet().firstOrNull { it.value.isJsonPrimitive }?.value?.asString.orEmpty()
        val own = payments.values.filter { it.owner == account && (label.isEmpty() || it.label == label) }
        return ok("success" to true, "balance" to account.balance, "payments" to own,
            "credited" to own.filter { it.status == "paid" }.map { mapOf("label" to it.label, "amount" to it.amount, "balance" to account.balance) })
    }

    private fun Account.credit(amount: Double, type: String, description: String) {
        balance = Math.round((balance + amount) * 100) / 100.0
        transactions.add(Transaction(nextTransaction++, amount, type, description, stamp()))
    }

    // --- uploads and media ------------------------------------------------------------------------

    /** One multipart part: "image" is a photo, "file" a clip whose kind its type tells. */
    private fun upload(r: RecordedRequest): MockResponse {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return error(400, "Нужен multipart")
        val (disposition, type, bytes) = MultipartReader(r.body, boundary).use { reader ->
            reader.nextPart()?.let { Triple(it.headers["Content-Disposition"].orEmpty(), it.headers["Content-Type"].orEmpty(), it.body.readByteArray()) }
        } ?: return error(400, "Нет файла")
        fun attr(key: String) = Regex("\\b$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
        val ext = Regex("\\.([A-Za-z0-9]{1,5})$").find(attr("filename"))?.groupValues?.get(1)?.lowercase() ?: "bin"
        val kind = when {
            attr("name") == "image" -> "image"
            type.startsWith("video/") || (type.isBlank() && ext in setOf("mp4", "mov", "mkv")) -> "video"
            type.startsWith("audio/") || type.isBlank() -> "audio"
            else -> return ok("success" to false, "error" to "Неподдерживаемый файл")
        }
        if (bytes.isEmpty()) return ok("success" to false, "error" to "Пустой файл")
        val path = "u/${token().take(20)}.$ext"
        val seconds = if (kind == "image") null else mp4Seconds(bytes) ?: 0.0
        media[path] = type.ifBlank { "application/octet-stream" } to bytes
        uploads["$origin/media/$path"] = Upload(kind, bytes, seconds)
        return ok("success" to true, "url" to "$origin/media/$path", "kind" to kind, "duration_seconds" to seconds)
    }

    /** Media need no cookie (a player may not send it); a "-preview.webp" is served as its original. */
    private fun media(path: String): MockResponse {
        if (path.startsWith("icon/")) media.getOrPut(path) { "image/png" to resultPng(96, 96, path, null) }
        val found = media[path] ?: media[path.replace(Regex("-preview\\.webp$"), ".png")] ?: return error(404, "Не найдено")
        return file(found.first, found.second)
    }

    // --- jobs -------------------------------------------------------------------------------------

    /** Newest first; every job on the page is looked at, so moves on one step. */
    private fun jobsPage(account: Account, r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val kind = url.queryParameter("kind")?.takeIf { it.isNotBlank() }
        val page = jobs.values.reversed().filter { it.owner == account && (kind == null || it.kind == kind) }
            .drop(url.queryParameter("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0)
            .take(url.queryParameter("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 30)
        page.forEach(::advance)
        return ok("success" to true, "jobs" to page)
    }

    /** Active jobs are busy and stay; other people's and unknown ids are left out. */
    private fun deleteJobs(account: Account, ids: List<String>): MockResponse {
        val (busy, removed) = ids.distinct().mapNotNull { jobs[it]?.takeIf { job -> job.owner == account } }.partition { it.isActive }
        removed.forEach { job -> jobs.remove(job.id); media.keys.removeIf { it.startsWith("r/${job.id}-") } }
        return ok("success" to true, "removed" to removed.map { it.id }, "busy" to busy.map { it.id })
    }

    /** Each look moves a job one step: queued -> running -> success, or failed where it was bound to. */
    private fun advance(job: Job) {
        if (job.status == "queued") {
            job.status = "running"; job.statusText = "Генерация"
        } else if (job.status == "running") {
            job.finishedAt = stamp(); job.statusText = null
            job.error = job.failure
            job.resultUrls = if (job.failure != null) null else job.render().mapIndexed { index, (ext, bytes) ->
                media["r/${job.id}-$index.$ext"] = (if (ext == "mp4") "video/mp4" else "image/png") to bytes
                "$origin/media/r/${job.id}-$index.$ext"
            }
            job.status = if (job.failure != null) "failed" else "success"
        }
    }

    /** Image, edit and cutout (a layer_decomposition model) jobs; free generations go first. */
    private fun generateImage(account: Account, body: JsonObject): MockResponse {
        val model = IMAGE_MODELS.firstOrNull { it.id == body.text("model_id") } ?: return ok("success" to false, "error" to "Модель не найдена")
        activeLimit(account, "image")?.let { return it }
        val prompt = body.text("prompt").trim()
        val aspect = body.text("aspect_ratio").ifBlank { "1:1" }
        val resolution = body.text("resolution")
        val count = body.get("generation_count")?.takeIf { it.isJsonPrimitive }?.asInt ?: 1
        val inputs = body.strings("input_urls")
        val failure = when {
            inputs.isEmpty() && !model.supportsGeneration -> "Этой модели нужно фото"
            inputs.isNotEmpty() && !model.supportsEdit -> "Эта модель не принимает фото"
            inputs.size > (model.maxInputImages ?: 8) || inputs.any { uploads[it]?.kind != "image" } -> "Фото не подходят модели"
            prompt.isEmpty() && !model.promptOptional || prompt.length > 5000 -> "Нужно описание до 5000 знаков"
            count !in 1..4 -> outOfRange("generation_count", "$count")
            aspect !in model.supportsSizes -> outOfRange("aspect_ratio", aspect)
            model.supportsResolution && resolution !in model.supportedResolutions.orEmpty() -> outOfRange("resolution", resolution)
            else -> null
        }
        val unit = model.resolutionPrices?.get(resolution)?.takeIf { model.supportsResolution } ?: model.userPrice
        val free = if (failure != null) 0 else minOf(count, maxOf(0, (model.freeLimit ?: 0) - (account.freeUsed[model.id] ?: 0.0).toInt()))
        val price = if (failure != null) 0.0 else (count - free) * unit
        if (price > account.balance) return error(402, "Недостаточно средств")
        if (free > 0) account.freeUsed[model.id] = (account.freeUsed[model.id] ?: 0.0) + free
        if (price > 0) account.credit(-price, "charge", "Генерация: ${model.name}")
        val input = decodeImage(inputs.firstOrNull()?.let { uploads[it]?.bytes })
        val (width, height) = placeholderSize(aspect, resolution)
        val mode = if (model.layerDecomposition) "layers" else if (inputs.isEmpty()) "generate" else "edit"
        return queued(account, Job(token().take(16), "image", mode, prompt, model.id, model.name, aspect, resolution, null, null,
            count, inputs, null, price, stamp(), account, failure, body) {
            if (model.layerDecomposition) cutoutLayers(prompt, input).map { "png" to it }
            else (0 until count).map { "png" to resultPng(width, height, "$prompt#$it#$inputs", input) }
        })
    }

    /** Text- and photo-to-video; a seedance model takes frames or references instead of photos. */
    private fun generateVideo(account: Account, body: JsonObject): MockResponse {
        val model = VIDEO_MODELS.firstOrNull { it.id == body.text("model_id") } ?: return ok("success" to false, "error" to "Модель не найдена")
        activeLimit(account, "video")?.let { return it }
        val prompt = body.text("prompt").trim()
        val (resolution, duration) = body.text("resolution") to body.text("duration")
        val aspect = body.text("aspect_ratio").ifBlank { null }
        val mode = body.text("video_mode").ifBlank { null }
        val inputs = body.strings("input_urls")
        val frames = listOf("first_frame_url", "last_frame_url").map { body.text(it).ifBlank { null } }
        val (images, videos, audios) = listOf("image", "video", "audio").map { body.strings("reference_${it}_urls") }
        val references = images + videos + audios
        val seconds = if (duration == "-1") model.durationMax.toDouble() else duration.toDoubleOrNull() ?: 0.0
        val extras = frames.any { it != null } || references.isNotEmpty()
        val failure = when {
            prompt.length !in (if (model.seedance) 3 else 1)..4000 -> "Нужно описание до 4000 знаков"
            inputs.size != (if (model.needsPhoto) 1 else 0) -> "Фото не подходят модели"
            extras && (!model.seedance || frames.any { it != null } && references.isNotEmpty()) || frames[0] == null && frames[1] != null ||
                images.size > model.referenceImages || videos.size > model.referenceVideos || audios.size > model.referenceAudios ->
                "Кадры и образцы не подходят модели"
            (inputs + frames.filterNotNull() + images).any { uploads[it]?.kind != "image" } ||
                videos.any { uploads[it]?.kind != "video" } || audios.any { uploads[it]?.kind != "audio" } -> "Файл не найден"
            resolution !in model.supportedResolutions -> outOfRange("resolution", resolution)
            if (model.seedance) duration != "-1" && (seconds % 1 != 0.0 || seconds.toInt() !in model.durationMin..model.durationMax)
            else duration !in model.supportedDurations -> outOfRange("duration", duration)
            aspect != null && aspect !in model.supportedAspectRatios.orEmpty() -> outOfRange("aspect_ratio", aspect)
            mode != null && mode !in model.supportedModes.orEmpty() -> outOfRange("video_mode", mode)
            else -> null
        }
        val lengths = videos.map { uploads[it]?.seconds ?: 0.0 }
        // Seedance bills credits per second (plus the reference clips' length), the others a fixed price.
        val rates = model.creditRates?.get(resolution).orEmpty()
        val rate = (if (lengths.sum() > 0) rates["with_video"] else null) ?: rates["output"] ?: 0.0
        val price = if (failure != null) 0.0 else if (!model.seedance) model.prices?.get(duration)?.get(resolution) ?: 0.0
            else Math.rint(rate * (seconds + lengths.sum()) * 48.96) / 100.0
        if (price > account.balance) return error(402, "Недостаточно средств")
        if (price > 0) account.credit(-price, "charge", "Видео: ${model.name}")
        fun <T> sent(key: String, value: T) = value.takeIf { body.has(key) }
        val options = VideoOptions(frames[0], frames[1], sent("reference_image_urls", images), sent("reference_video_urls", videos),
            sent("reference_audio_urls", audios), sent("reference_video_urls", lengths), sent("generate_audio", body.flag("generate_audio")),
            sent("web_search", body.flag("web_search")))
        val frame = decodeImage((inputs + frames.filterNotNull() + images).firstOrNull()?.let { uploads[it]?.bytes })
        val (width, height) = placeholderSize(aspect ?: "16:9", null)
        return queued(account, Job(token().take(16), "video", null, prompt, model.id, model.name, aspect, resolution, duration, mode, 1,
            inputs, options.takeIf { model.seedance }, price, stamp(), account, failure, body) {
            listOf("mp4" to placeholderClip(seconds, resultPng(width, height, prompt, frame)))
        })
    }

    private fun outOfRange(key: String, value: String) = "$key $value is not within the range of allowed options"

    /** The app's own cap, kept here too: five active jobs of a kind or in all. */
    private fun activeLimit(account: Account, kind: String): MockResponse? {
        val active = jobs.values.filter { it.owner == account && it.isActive }
        if (active.size < 5 && active.count { (it.kind == "video") == (kind == "video") } < 5) return null
        return error(429, "Уже 5 активных задач. Дождитесь завершения.")
    }

    private fun queued(account: Account, job: Job): MockResponse {
        jobs[job.id] = job
        return ok("success" to true, "job" to job, "balance" to account.balance)
    }

    // --- replies and helpers ----------------------------------------------------------------------

    private fun ok(vararg fields: Pair<String, Any?>) = json(200, mapOf(*fields))

    private fun error(code: Int, message: String) = json(code, mapOf("error" to message))

    // Gson leaves out nulls, so an absent value is an absent key, as the app expects.
    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun file(type: String, bytes: ByteArray) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    private fun RecordedRequest.json(): JsonObject = runCatching { JsonParser.parseString(body.readUtf8()).asJsonObject }.getOrElse { JsonObject() }

    private fun JsonObject.text(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun JsonObject.flag(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean

    private fun JsonObject.strings(key: String): List<String> =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonPrimitive }?.map { it.asString }.orEmpty()

    private fun token(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** UTC ISO-8601 with milliseconds, strictly rising, so string order is creation order. */
    private fun stamp(): String {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return STAMP.format(Instant.ofEpochMilli(lastStamp))
    }

    // --- state; the classes that go out are named as the app's data classes read them -------------

    private class Account(val key: String, val nickname: String) {
        var balance = 0.0
        var blocked = false
        val freeUsed = LinkedHashMap<String, Double>()
        val transactions = ArrayList<Transaction>()
        val pushTokens = LinkedHashSet<String>()
    }

    private class Session(val id: String, var csrf: String?, val account: Account?)
    private class PendingCode(val deviceId: String, val nonce: String, val requestId: String, val madeAt: Long)
    private class Upload(val kind: String, val bytes: ByteArray, val seconds: Double?)
    private class Transaction(val id: Int, val amount: Double, val type: String, val description: String, val createdAt: String)
    private class Payment(val label: String, val amount: Double, val paymentUrl: String, var status: String, val createdAt: String,
        @Transient val owner: Account)
    private class VideoOptions(val firstFrameUrl: String?, val lastFrameUrl: String?, val referenceImageUrls: List<String>?,
        val referenceVideoUrls: List<String>?, val referenceAudioUrls: List<String>?, val referenceVideoLengths: List<Double>?,
        val generateAudio: Boolean?, val webSearch: Boolean?)

    private class Job(
        val id: String, val kind: String, val mode: String?, val prompt: String, val modelId: String, val modelName: String,
        val aspectRatio: String?, val resolution: String?, val duration: String?, val videoMode: String?,
        val generationCount: Int, val inputUrls: List<String>, val videoOptions: VideoOptions?, val priceCharged: Double,
        val createdAt: String, @Transient val owner: Account, @Transient val failure: String?,
        @Transient val request: JsonObject, @Transient val render: () -> List<Pair<String, ByteArray>>,
    ) {
        var status = "queued"
        var statusText: String? = "В очереди"
        var resultUrls: List<String>? = null
        var error: String? = null
        var finishedAt: String? = null
        val isActive get() = status == "queued" || status == "running"
    }

    private class ImageModel(
        val id: String, val name: String, val supportsGeneration: Boolean, val supportsEdit: Boolean, val supportsSizes: List<String>,
        val userPrice: Double, val freeLimit: Int? = null, val maxInputImages: Int? = null, val supportsResolution: Boolean = false,
        val supportedResolutions: List<String>? = null, val resolutionPrices: Map<String, Double>? = null,
        val layerDecomposition: Boolean = false, val promptOptional: Boolean = false, val dedicatedTool: Boolean = false,
    )

    private class VideoModel(
        val id: String, val name: String, val supportedResolutions: List<String>, val supportedDurations: List<String>,
        val prices: Map<String, Map<String, Double>>? = null, val supportedAspectRatios: List<String>? = null,
        val supportedModes: List<String>? = null, val seedance: Boolean = false, val creditRates: Map<String, Map<String, Double>>? = null,
        @Transient val needsPhoto: Boolean = false,
    ) {
        val supportsAspectRatio = supportedAspectRatios != null
        // Seedance's extras: references, sound, web search and a duration range ("-1" is its longest).
        val referenceImages = if (seedance) 9 else 0
        val referenceVideos = if (seedance) 3 else 0
        val referenceAudios = if (seedance) 3 else 0
        val generateAudio = seedance
        val webSearch = seedance
        val durationMin = if (seedance) 4 else 0
        val durationMax = if (seedance) 12 else 0
    }

    private companion object {
        const val COOKIE = "studio_session"
        const val CODE_TTL_MS = 5 * 60 * 1000L
        const val UPDATE_VERSION = "2.0"
        const val UPDATE_FILE = "studio-2.0.apk"
        val PROVIDERS = setOf("vk", "yandex")
        val HEX = Regex("[0-9a-fA-F]{16,128}")
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val SIZES = listOf("1:1", "3:4", "4:3", "9:16", "16:9")
        val TIERS = listOf("1K", "2K", "4K")
        val TIER_PRICES = mapOf("1K" to 4.0, "2K" to 6.0, "4K" to 9.0)
        val IMAGE_MODELS = listOf(
            ImageModel("palette-1", "Палитра 1.0", true, true, SIZES, 2.0, freeLimit = 3, maxInputImages = 4),
            ImageModel("palette-2", "Палитра 2.0", true, false, SIZES + "21:9", 4.0, supportsResolution = true,
                supportedResolutions = TIERS, resolutionPrices = TIER_PRICES),
            ImageModel("palette-2-edit", "Палитра 2.0 правка", false, true, SIZES, 4.0, freeLimit = 1, maxInputImages = 8,
                supportsResolution = true, supportedResolutions = TIERS, resolutionPrices = TIER_PRICES),
            ImageModel("layers-1", "Слои", false, true, listOf("1:1"), 3.0, freeLimit = 2, maxInputImages = 1,
                supportedResolutions = listOf("auto"), layerDecomposition = true, promptOptional = true, dedicatedTool = true),
        )
        val MOTION_PRICES = mapOf("5" to mapOf("480p" to 15.0, "720p" to 25.0), "10" to mapOf("480p" to 28.0, "720p" to 45.0))
        val VIDEO_MODELS = listOf(
            VideoModel("motion-1-t2v", "Движение 1.0", listOf("480p", "720p"), listOf("5", "10"), MOTION_PRICES,
                supportedAspectRatios = listOf("16:9", "9:16", "1:1"), supportedModes = listOf("normal", "fun")),
            VideoModel("motion-1-i2v", "Движение 1.0 по фото", listOf("480p", "720p"), listOf("5", "10"), MOTION_PRICES,
                supportedModes = listOf("normal", "fun", "spicy"), needsPhoto = true),
            VideoModel("seedance-2-0", "Seedance 2.0", listOf("480p", "720p"), listOf("-1", "4", "5", "8", "10", "12"),
                supportedAspectRatios = listOf("16:9", "9:16", "1:1", "21:9"), seedance = true,
                creditRates = mapOf("480p" to mapOf("output" to 12.0, "with_video" to 10.0), "720p" to mapOf("output" to 20.0, "with_video" to 16.0))),
        )
    }
}
