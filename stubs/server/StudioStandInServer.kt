/*
 * Stand-in for the studio server (not the real one, which can't be had here): a small HTTPS server
 * on this machine, okhttp's MockWebServer with a dispatcher and a certificate for localhost made at
 * start. It answers every route the app calls with replies computed from its own state: accounts,
 * cookie sessions with a csrf_token, a catalog, a wallet with transactions, uploads, jobs that move
 * queued -> running -> success over polls, paging, deletion, push tokens and an app update.
 * It is also the sign-in service (the start page sends the browser straight back with a one-time
 * code) and the billing service (a top-up stays pending for ever; only test code may mark it paid).
 * It makes no AI media: results are placeholders made from each job (see StandInMedia.kt).
 */
package standin.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.URLEncoder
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
 * Start with [start], point the app at [origin], make the JVM trust it with [trustInJvm], and
 * [shutdown] when done. Test hooks are plain members: [markPaid], [blockAccount], [expireSessions],
 * [dropCsrfToken], [pushTokens]. An account key is the device id for the web sign-in and
 * "<provider>:<access token>" for a native SDK token; a null key means every account.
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

    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val codes = HashMap<String, PendingCode>()
    private val usedProviderPairs = HashSet<String>()
    private val media = HashMap<String, Media>()
    private val uploads = HashMap<String, Upload>()
    private val jobs = LinkedHashMap<String, Job>()
    private val payments = LinkedHashMap<String, Payment>()
    private var nextTransaction = 1

    /** "https://localhost:<port>", valid after [start]. */
    val origin: String get() = "https://localhost:${server.port}"

    fun start(port: Int = 0) {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                runCatching { route(request) }.getOrElse { error(500, it.message ?: "Ошибка сервера") }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    /**
     * Makes this JVM trust the certificate made at start, without touching the app. The app's
     * default-built OkHttpClient takes its platform trust manager (JDK or Conscrypt, as under
     * Robolectric) from a TrustManagerFactory, which reads the `javax.net.ssl.trustStore` file
     * written here; the default SSLContext serves clients that take that one. Call it before the
     * app builds its client (before the Application starts).
     */
    fun trustInJvm() {
        val password = "stand-in"
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("studio-stand-in", certificate.certificate)
        }
        val file = File.createTempFile("studio-stand-in", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        SSLContext.setDefault(HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslContext())
    }

    // --- test hooks -------------------------------------------------------------------------

    /** The billing side says the payment went through: credits its account once. */
    fun markPaid(label: String): Boolean = synchronized(lock) {
        val payment = payments[label]?.takeIf { it.status == "pending" } ?: return false
        payment.status = "paid"
        payment.owner.credit(payment.amount, "topup", "Пополнение ${payment.label}")
        true
    }

    fun blockAccount(key: String? = null) = synchronized(lock) { accountsFor(key).forEach { it.blocked = true } }

    /** Ends the sessions, so the app's cookie no longer signs it in (401). */
    fun expireSessions(key: String? = null) = synchronized(lock) {
        sessions.values.removeIf { it.account != null && (key == null || it.account?.key == key) }
    }

    /** Forgets the sessions' csrf tokens: changing requests get 403 until the app fetches a new one. */
    fun dropCsrfToken(key: String? = null) = synchronized(lock) {
        sessions.values.filter { it.account != null && (key == null || it.account?.key == key) }.forEach { it.csrf = null }
    }

    fun pushTokens(key: String? = null): Set<String> = synchronized(lock) { accountsFor(key).flatMap { it.pushTokens }.toSet() }

    private fun accountsFor(key: String?) = accounts.values.filter { key == null || it.key == key }

    // --- routing ----------------------------------------------------------------------------

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return error(400, "Неверный запрос")
        val path = url.encodedPath.trimStart('/')
        val get = r.method == "GET"
        return when {
            get && path == "videos/api/mobile/origins" -> ok("success" to true, "origins" to listOf(origin))
            get && path == "videos/api/mobile/session" -> session(r)
            r.method == "POST" && path == "videos/api/mobile/session/claim" -> claim(r.json())
            r.method == "POST" && path == "videos/api/mobile/session/claim-provider" -> claimProvider(r.json())
            r.method == "POST" && path == "videos/api/mobile/logout" -> {
                sessionOf(r)?.let { sessions.remove(it.id) }
                ok("success" to true).addHeader("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0; HttpOnly")
            }
            get && path == "videos/mobile/auth/start" -> authStart(r)
            get && path == "api/studio/app-update" -> appUpdate()
            get && path == "downloads/$UPDATE_FILE" -> file(UPDATE_TYPE, updatePackage(UPDATE_VERSION))
            get && path.startsWith("media/") -> media(path.removePrefix("media/"))
            get && path.startsWith("pay/") -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><p>Тестовый платёж ${path.removePrefix("pay/")}: не проводится.</p></body></html>")
            path.startsWith("api/studio/") -> studio(r, path.removePrefix("api/studio/"))
            else -> error(404, "Не найдено")
        }
    }

    /** Routes that need a signed-in, unblocked session; changing ones also need its csrf token. */
    private fun studio(r: RecordedRequest, path: String): MockResponse {
        val session = sessionOf(r)
        val account = session?.account ?: return error(401, "Не авторизован")
        if (account.blocked) return error(403, "blocked")
        val post = r.method == "POST"
        if (post && (session.csrf == null || r.getHeader("X-CSRF-Token") != session.csrf)) return error(403, "CSRF token invalid")
        val jobId = Regex("jobs/([^/]+)(/regenerate)?").matchEntire(path)?.groupValues
        return when {
            !post && path == "me" -> ok("success" to true, "balance" to account.balance, "free_generations" to account.freeUsed,
                "transactions" to account.transactions.asReversed())
            !post && path == "catalog" -> catalog()
            post && path == "topup" -> topup(account, r.json())
            post && path == "topup/check" -> topupCheck(account, r.json())
            post && path == "upload" -> upload(r)
            !post && path == "jobs" -> jobsPage(account, r)
            post && path == "jobs/delete" -> deleteJobs(account, r.json().strings("ids"))
            post && path == "generate/image" -> generateImage(account, r.json())
            post && path == "generate/video" -> generateVideo(account, r.json())
            post && (path == "push/register" || path == "push/unregister") -> {
                val token = r.json().text("token").trim()
                if (token.isEmpty()) return ok("success" to false, "error" to "Нет токена")
                if (path.endsWith("/register")) account.pushTokens.add(token) else account.pushTokens.remove(token)
                ok("success" to true)
            }
            jobId != null -> {
                val job = jobs[jobId[1]]?.takeIf { it.owner == account } ?: return error(404, "Задача не найдена")
                when {
                    !post && jobId[2].isEmpty() -> { advance(job); ok("success" to true, "job" to job, "balance" to account.balance) }
                    post && jobId[2].isNotEmpty() ->
                        if (job.kind == "video") generateVideo(account, job.request) else generateImage(account, job.request)
                    else -> error(405, "Метод не поддерживается")
                }
            }
            else -> error(404, "Не найдено")
        }
    }

    // --- sign-in ------------------------------------------------------------------------------

    private fun session(r: RecordedRequest): MockResponse {
        val current = sessionOf(r)
        if (current?.account?.blocked == true) return error(403, "blocked")
        val session = current ?: newSession(null)
        if (session.csrf == null) session.csrf = token()
        val reply = ok("authenticated" to (session.account != null), "csrf_token" to session.csrf,
            "user" to session.account?.let { mapOf("nickname" to it.nickname) })
        return if (current == null) reply.withCookie(session) else reply
    }

    /** Sign-in stand-in: no provider page, the browser goes straight back with a one-time code. */
    private fun authStart(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val provider = url.queryParameter("provider").orEmpty()
        val redirect = url.queryParameter("app_redirect").orEmpty()
        val binding = listOf("device_id", "nonce", "request_id").map { url.queryParameter(it).orEmpty() }
        val target = runCatching { URI(redirect) }.getOrNull()
        val redirectAllowed = target != null && (
            (target.scheme == "https" && target.path == "/studio-app/auth/complete") ||
                (target.scheme != null && target.scheme != "http" && target.scheme != "https" && target.host == "auth"))
        if (provider !in PROVIDERS || !redirectAllowed || binding.any { !it.matches(HEX) }) {
            return MockResponse().setResponseCode(400).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><p>Неверная ссылка входа.</p></body></html>")
        }
        val code = token()
        codes[code] = PendingCode(binding[0], binding[1], binding[2], System.currentTimeMillis())
        val query = "mobile_code=$code&mobile_nonce=${enc(binding[1])}&mobile_request=${enc(binding[2])}"
        return MockResponse().setResponseCode(302)
            .setHeader("Location", redirect + (if ('?' in redirect) "&" else "?") + query)
    }

    /** Accepts a code from [authStart] once, for the device, nonce and request it was made for. */
    private fun claim(body: JsonObject): MockResponse {
        val pending = codes.remove(body.text("code"))
            ?.takeIf { System.currentTimeMillis() - it.madeAt < CODE_TTL_MS } ?: return refused("invalid_token")
        if (pending.deviceId != body.text("device_id") || pending.nonce != body.text("nonce") ||
            pending.requestId != body.text("request_id")) return refused("missing_binding")
        return signIn(accounts.getOrPut(pending.deviceId) { Account(pending.deviceId, "Гость ${pending.deviceId.take(6)}") })
    }

    /** A native SDK token can't be checked with its provider here: any non-blank one is taken. */
    private fun claimProvider(body: JsonObject): MockResponse {
        val provider = body.text("provider").trim().lowercase()
        val accessToken = body.text("access_token").trim()
        if (provider !in PROVIDERS) return refused("invalid_provider")
        if (accessToken.isEmpty()) return refused("missing_token")
        if (!body.text("device_id").matches(HEX) || !body.text("nonce").matches(HEX) || !body.text("request_id").matches(HEX)) {
            return refused("missing_binding")
        }
        if (!usedProviderPairs.add(body.text("nonce") + ":" + body.text("request_id"))) return refused("invalid_token")
        val key = "$provider:$accessToken"
        val name = body.text("provider_user_id").ifBlank { accessToken.takeLast(6) }
        return signIn(accounts.getOrPut(key) { Account(key, (if (provider == "vk") "VK " else "Яндекс ") + name) })
    }

    private fun signIn(account: Account): MockResponse {
        if (account.blocked) return refused("blocked")
        val session = newSession(account)
        return ok("authenticated" to true, "csrf_token" to session.csrf, "user" to mapOf("nickname" to account.nickname))
            .withCookie(session)
    }

    private fun refused(reason: String) = ok("authenticated" to false, "error" to reason)

    private fun newSession(account: Account?) = Session(token(), token(), account).also { sessions[it.id] = it }

    private fun sessionOf(r: RecordedRequest): Session? = r.getHeader("Cookie").orEmpty().split(";")
        .map { it.trim().split("=", limit = 2) }
        .firstOrNull { it.size == 2 && it[0] == COOKIE }?.let { sessions[it[1]] }

    private fun MockResponse.withCookie(session: Session) = addHeader("Set-Cookie", "$COOKIE=${session.id}; Path=/; Secure; HttpOnly")

    // --- app update, catalog ----------------------------------------------------------------------

    private fun appUpdate(): MockResponse {
        val size = updatePackage(UPDATE_VERSION).size
        return ok("available" to true, "download_url" to "$origin/downloads/$UPDATE_FILE", "file_name" to UPDATE_FILE,
            "file_size_bytes" to size, "file_updated_at" to startedAt, "artifact_key" to "studio-$UPDATE_VERSION-$startedAt",
            "title" to "Доступна версия $UPDATE_VERSION", "body" to "Исправления и улучшения.", "force" to false)
    }

    private fun catalog() = ok(
        "success" to true,
        "image_models" to IMAGE_MODELS,
        "image_families" to listOf(mapOf("id" to "palette", "name" to "Палитра", "icon_url" to "$origin/media/icon/palette.png",
            "version_models" to listOf(
                mapOf("id" to "1", "label" to "1.0", "generation_model_id" to "palette-1", "edit_model_id" to "palette-1"),
                mapOf("id" to "2", "label" to "2.0", "generation_model_id" to "palette-2", "edit_model_id" to "palette-2-edit")))),
        "cutout_models" to IMAGE_MODELS.filter { it.layerDecomposition },
        "video_t2v" to VIDEO_MODELS.filter { !it.needsPhoto },
        "video_i2v" to VIDEO_MODELS.filter { it.needsPhoto },
        "video_families" to listOf(
            mapOf("id" to "motion", "name" to "Движение", "icon_url" to "$origin/media/icon/motion.png", "variants" to listOf(
                mapOf("id" to "1", "label" to "1.0", "t2v_model_id" to "motion-1-t2v", "i2v_model_id" to "motion-1-i2v", "i2v_max_images" to 1))),
            mapOf("id" to "seedance", "name" to "Seedance", "icon_url" to "$origin/media/icon/seedance.png", "variants" to listOf(
                mapOf("id" to "2.0", "label" to "2.0", "t2v_model_id" to "seedance-2-0", "i2v_max_images" to 0)))),
        "cutout_icon_url" to "$origin/media/icon/cutout.png",
    )

    // --- wallet -------------------------------------------------------------------------------------

    private fun topup(account: Account, body: JsonObject): MockResponse {
        val amount = body.get("amount")?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
        if (amount < 10 || amount > 15000) return ok("success" to false, "error" to "Сумма от 10 до 15000")
        val label = "t_" + token().take(16)
        val payment = Payment(label, amount, "$origin/pay/$label", "pending", stamp(), account)
        payments[label] = payment
        return ok("success" to true, "payment" to payment)
    }

    /** The request's one field is the label (under any key); a payment counts only once paid. */
    private fun topupCheck(account: Account, body: JsonObject): MockResponse {
        val label = body.text("label").ifEmpty { body.entrySet().firstOrNull { it.value.isJsonPrimitive }?.value?.asString.orEmpty() }
        val own = payments.values.filter { it.owner == account && (label.isEmpty() || it.label == label) }
        return ok("success" to true, "balance" to account.balance, "payments" to own,
            "credited" to own.filter { it.status == "paid" }.map { mapOf("label" to it.label, "amount" to it.amount, "balance" to account.balance) })
    }

    private fun Account.credit(amount: Double, type: String, description: String) {
        balance = round2(balance + amount)
        transactions.add(Transaction(nextTransaction++, round2(amount), type, description, stamp()))
    }

    // --- uploads and media ----------------------------------------------------------------------------

    private fun upload(r: RecordedRequest): MockResponse {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return error(400, "Нужен multipart")
        val (disposition, type, bytes) = MultipartReader(r.body, boundary).use { reader ->
            reader.nextPart()?.let { Triple(it.headers["Content-Disposition"].orEmpty(), it.headers["Content-Type"].orEmpty(), it.body.readByteArray()) }
        } ?: return error(400, "Нет файла")
        fun attr(key: String) = Regex("\\b$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
        val name = attr("name")
        if (bytes.isEmpty()) return ok("success" to false, "error" to "Пустой файл")
        val ext = Regex("\\.([A-Za-z0-9]{1,5})$").find(attr("filename"))?.groupValues?.get(1)?.lowercase()
        val kind = when {
            name == "image" -> "image"
            type.startsWith("video/") || (type.isBlank() && ext in setOf("mp4", "mov", "mkv")) -> "video"
            type.startsWith("audio/") || type.isBlank() -> "audio"
            else -> return ok("success" to false, "error" to "Неподдерживаемый файл")
        }
        val path = "u/${token().take(20)}.${ext ?: if (kind == "image") "jpg" else "bin"}"
        val seconds = if (kind == "image") null else mp4Seconds(bytes) ?: 0.0
        media[path] = Media(type.ifBlank { "application/octet-stream" }, bytes)
        val url = "$origin/media/$path"
        uploads[url] = Upload(kind, bytes, seconds)
        return ok("success" to true, "url" to url, "kind" to kind, "duration_seconds" to seconds)
    }

    /** Media need no cookie (the player may not send it); a preview is served as its original. */
    private fun media(path: String): MockResponse {
        val found = media[path] ?: media[path.replace(Regex("-preview\\.webp$"), ".png")]
            ?: if (path.startsWith("icon/")) Media("image/png", resultPng(96, 96, path, null)).also { media[path] = it } else null
        return found?.let { file(it.type, it.bytes) } ?: error(404, "Не найдено")
    }

    // --- jobs -----------------------------------------------------------------------------------------

    private fun jobsPage(account: Account, r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val limit = url.queryParameter("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        val offset = url.queryParameter("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val kind = url.queryParameter("kind")?.takeIf { it.isNotBlank() }
        val page = jobs.values.reversed().filter { it.owner == account && (kind == null || it.kind == kind) }.drop(offset).take(limit)
        page.forEach(::advance)
        return ok("success" to true, "jobs" to page)
    }

    /** Active jobs finish only among the owner's; finished or unknown ids are left out. */
    private fun deleteJobs(account: Account, ids: List<String>): MockResponse {
        val own = ids.distinct().mapNotNull { jobs[it]?.takeIf { job -> job.owner == account } }
        val (busy, removed) = own.partition { it.status == "queued" || it.status == "running" }
        removed.forEach { job -> jobs.remove(job.id); media.keys.removeIf { it.startsWith("r/${job.id}-") } }
        return ok("success" to true, "removed" to removed.map { it.id }, "busy" to busy.map { it.id })
    }

    /** Each look at a job moves it one step: queued -> running -> success (or failed). */
    private fun advance(job: Job) {
        when (job.status) {
            "queued" -> { job.status = "running"; job.statusText = "Генерация" }
            "running" -> {
                job.finishedAt = stamp()
                job.statusText = null
                if (job.failure != null) {
                    job.status = "failed"; job.error = job.failure
                } else {
                    job.resultUrls = job.render().mapIndexed { index, (ext, bytes) ->
                        val path = "r/${job.id}-$index.$ext"
                        media[path] = Media(if (ext == "mp4") "video/mp4" else "image/png", bytes)
                        "$origin/media/$path"
                    }
                    job.status = "success"
                }
            }
        }
    }

    private fun generateImage(account: Account, body: JsonObject): MockResponse {
        val model = IMAGE_MODELS.firstOrNull { it.id == body.text("model_id") }
            ?: return ok("success" to false, "error" to "Модель не найдена")
        activeLimit(account, "image")?.let { return it }
        val prompt = body.text("prompt").trim()
        val aspect = body.text("aspect_ratio").ifBlank { "1:1" }
        val resolution = body.text("resolution")
        val count = body.get("generation_count")?.takeIf { it.isJsonPrimitive }?.asInt ?: 1
        val inputs = body.strings("input_urls")
        val failure = when {
            inputs.isEmpty() && !model.supportsGeneration -> "Этой модели нужно фото"
            inputs.isNotEmpty() && !model.supportsEdit -> "Эта модель не принимает фото"
            inputs.size > (model.maxInputImages ?: 8) -> "Не больше ${model.maxInputImages ?: 8} фото"
            inputs.any { uploads[it]?.kind != "image" } -> "Фото не найдено"
            prompt.isEmpty() && !model.promptOptional -> "Нужно описание"
            prompt.length > 5000 -> "Описание длиннее 5000 знаков"
            count !in 1..4 -> "generation_count $count is not within the range of allowed options"
            aspect !in model.supportsSizes -> "aspect_ratio $aspect is not within the range of allowed options"
            model.supportsResolution && resolution !in model.supportedResolutions.orEmpty() ->
                "resolution $resolution is not within the range of allowed options"
            else -> null
        }
        // Free generations first, then the unit price (by resolution where the model prices it).
        val unit = model.resolutionPrices?.get(resolution)?.takeIf { model.supportsResolution } ?: model.userPrice
        val freeLeft = maxOf(0, (model.freeLimit ?: 0) - (account.freeUsed[model.id] ?: 0.0).toInt())
        val freeTaken = if (failure == null) minOf(freeLeft, count) else 0
        val price = if (failure == null) (count - freeTaken) * (if (unit == 0.0) model.priceAfterLimit else unit) else 0.0
        if (price > account.balance) return error(402, "Недостаточно средств")
        if (freeTaken > 0) account.freeUsed[model.id] = (account.freeUsed[model.id] ?: 0.0) + freeTaken
        if (price > 0) account.credit(-price, "charge", "Генерация: ${model.name}")
        val input = decodeImage(inputs.firstOrNull()?.let { uploads[it]?.bytes })
        val (width, height) = placeholderSize(aspect, resolution)
        val job = Job(token().take(16), "image", if (model.layerDecomposition) "layers" else if (inputs.isEmpty()) "generate" else "edit",
            prompt, model.id, model.name, aspect, resolution, null, null, count, inputs, null, price, stamp(), account, failure, body) {
            if (model.layerDecomposition) cutoutLayers(prompt, input).map { "png" to it }
            else (0 until count).map { "png" to resultPng(width, height, "$prompt#$it#${inputs.joinToString()}", input) }
        }
        return queued(account, job)
    }

    private fun generateVideo(account: Account, body: JsonObject): MockResponse {
        val model = VIDEO_MODELS.firstOrNull { it.id == body.text("model_id") }
            ?: return ok("success" to false, "error" to "Модель не найдена")
        activeLimit(account, "video")?.let { return it }
        val prompt = body.text("prompt").trim()
        val resolution = body.text("resolution")
        val duration = body.text("duration")
        val aspect = body.text("aspect_ratio").ifBlank { null }
        val mode = body.text("video_mode").ifBlank { null }
        val inputs = body.strings("input_urls")
        val first = body.text("first_frame_url").ifBlank { null }
        val last = body.text("last_frame_url").ifBlank { null }
        val refImages = body.strings("reference_image_urls")
        val refVideos = body.strings("reference_video_urls")
        val refAudios = body.strings("reference_audio_urls")
        fun <T> sent(key: String, list: List<T>) = list.takeIf { body.has(key) }
        val frames = listOfNotNull(first, last)
        val references = refImages + refVideos + refAudios
        val seconds = if (duration == "-1") model.durationMax.toDouble() else duration.toDoubleOrNull() ?: 0.0
        fun range(key: String, value: String?) = "$key $value is not within the range of allowed options"
        val failure = when {
            model.seedance && prompt.length !in 3..model.promptMax -> "Описание от 3 до ${model.promptMax} знаков"
            !model.seedance && prompt.length !in 1..model.promptMax -> "Нужно описание"
            model.needsPhoto && inputs.size != 1 -> "Этой модели нужно одно фото"
            !model.needsPhoto && inputs.isNotEmpty() -> "Эта модель не принимает фото"
            !model.seedance && (frames.isNotEmpty() || references.isNotEmpty()) -> "Эта модель не принимает кадры и образцы"
            frames.isNotEmpty() && references.isNotEmpty() -> "Кадры и образцы вместе не работают"
            last != null && first == null -> "Последний кадр без первого"
            refImages.size > model.referenceImages || refVideos.size > model.referenceVideos ||
                refAudios.size > model.referenceAudios -> "Слишком много образцов"
            (inputs + frames + refImages).any { uploads[it]?.kind != "image" } ||
                refVideos.any { uploads[it]?.kind != "video" } || refAudios.any { uploads[it]?.kind != "audio" } -> "Файл не найден"
            body.flag("web_search") == true && (frames.isNotEmpty() || references.isNotEmpty()) ->
                "Поиск в сети не работает с кадрами и образцами"
            resolution !in model.supportedResolutions -> range("resolution", resolution)
            model.seedance && duration != "-1" && seconds.toInt().toDouble() != seconds -> range("duration", duration)
            model.seedance && duration != "-1" && seconds.toInt() !in model.durationMin..model.durationMax -> range("duration", duration)
            !model.seedance && duration !in model.supportedDurations -> range("duration", duration)
            aspect != null && aspect !in model.supportedAspectRatios.orEmpty() -> range("aspect_ratio", aspect)
            mode != null && mode !in model.supportedModes.orEmpty() -> range("video_mode", mode)
            else -> null
        }
        val videoLengths = refVideos.map { uploads[it]?.seconds ?: 0.0 }
        val price = when {
            failure != null -> 0.0
            model.seedance -> {
                val rates = model.creditRates?.get(resolution).orEmpty()
                val withVideo = videoLengths.sum() > 0
                val rate = (if (withVideo) rates["with_video"] else null) ?: rates["output"] ?: 0.0
                Math.rint(rate * (if (withVideo) seconds + videoLengths.sum() else seconds) * 48.96) / 100.0
            }
            else -> model.prices?.get(duration)?.get(resolution) ?: 0.0
        }
        if (price > account.balance) return error(402, "Недостаточно средств")
        if (price > 0) account.credit(-price, "charge", "Видео: ${model.name}")
        val advanced = listOf("first_frame_url", "last_frame_url", "reference_image_urls", "reference_video_urls",
            "reference_audio_urls", "generate_audio", "web_search").any { body.has(it) }
        val options = if (!advanced) null else VideoOptions(first, last, sent("reference_image_urls", refImages),
            sent("reference_video_urls", refVideos), sent("reference_audio_urls", refAudios), sent("reference_video_urls", videoLengths),
            body.flag("generate_audio"), body.flag("web_search"))
        val frame = decodeImage((inputs + frames + refImages).firstOrNull()?.let { uploads[it]?.bytes })
        val (width, height) = placeholderSize(aspect ?: "16:9", null)
        val job = Job(token().take(16), "video", null, prompt, model.id, model.name, aspect, resolution, duration, mode, 1,
            inputs, options, price, stamp(), account, failure, body) {
            listOf("mp4" to placeholderClip(seconds, resultPng(width, height, prompt, frame)))
        }
        return queued(account, job)
    }

    /** The same cap the app keeps: five active jobs of a kind or in all. */
    private fun activeLimit(account: Account, kind: String): MockResponse? {
        val active = jobs.values.filter { it.owner == account && (it.status == "queued" || it.status == "running") }
        return if (active.size >= 5 || active.count { (it.kind == "video") == (kind == "video") } >= 5) {
            error(429, "Уже 5 активных задач. Дождитесь завершения.")
        } else null
    }

    private fun queued(account: Account, job: Job): MockResponse {
        jobs[job.id] = job
        return ok("success" to true, "job" to job, "balance" to account.balance)
    }

    // --- replies and small helpers ------------------------------------------------------------------

    private fun ok(vararg fields: Pair<String, Any?>) = json(200, mapOf(*fields))

    private fun error(code: Int, message: String) = json(code, mapOf("error" to message))

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun file(type: String, bytes: ByteArray) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    private fun RecordedRequest.json(): JsonObject =
        runCatching { JsonParser.parseString(body.readUtf8()).asJsonObject }.getOrElse { JsonObject() }

    private fun JsonObject.text(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun JsonObject.strings(key: String): List<String> =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonPrimitive }?.map { it.asString }.orEmpty()

    private fun JsonObject.flag(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean

    private fun token(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

    private fun round2(value: Double) = Math.round(value * 100) / 100.0

    /** UTC ISO-8601 with milliseconds, strictly rising, so string order is creation order. */
    private fun stamp(): String {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return STAMP.format(Instant.ofEpochMilli(lastStamp))
    }

    // --- state ------------------------------------------------------------------------------------------

    private class Account(val key: String, val nickname: String) {
        var balance = 0.0
        var blocked = false
        val freeUsed = LinkedHashMap<String, Double>()
        val transactions = ArrayList<Transaction>()
        val pushTokens = LinkedHashSet<String>()
    }

    private class Session(val id: String, var csrf: String?, val account: Account?)
    private class PendingCode(val deviceId: String, val nonce: String, val requestId: String, val madeAt: Long)
    private class Media(val type: String, val bytes: ByteArray)
    private class Upload(val kind: String, val bytes: ByteArray, val seconds: Double?)
    private class Transaction(val id: Int, val amount: Double, val type: String, val description: String, val createdAt: String)

    private class Payment(val label: String, val amount: Double, val paymentUrl: String, var status: String,
        val createdAt: String, @Transient val owner: Account)

    private class VideoOptions(val firstFrameUrl: String?, val lastFrameUrl: String?, val referenceImageUrls: List<String>?,
        val referenceVideoUrls: List<String>?, val referenceAudioUrls: List<String>?, val referenceVideoLengths: List<Double>?,
        val generateAudio: Boolean?, val webSearch: Boolean?)

    /** Serialised with the app's snake_case names; transient fields stay on the server. */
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
    }

    private class ImageModel(
        val id: String, val name: String, val supportsGeneration: Boolean, val supportsEdit: Boolean,
        val supportsSizes: List<String>, val supportsResolution: Boolean = false, val supportedResolutions: List<String>? = null,
        val resolutionPrices: Map<String, Double>? = null, val userPrice: Double, val priceAfterLimit: Double = 0.0,
        val freeLimit: Int? = null, val layerDecomposition: Boolean = false, val promptOptional: Boolean = false,
        val maxInputImages: Int? = null, val dedicatedTool: Boolean = false,
    )

    private class VideoModel(
        val id: String, val name: String, val supportedResolutions: List<String>, val supportedDurations: List<String>,
        val prices: Map<String, Map<String, Double>>? = null, val supportsAspectRatio: Boolean = false,
        val supportedAspectRatios: List<String>? = null, val supportedModes: List<String>? = null, val seedance: Boolean = false,
        val referenceImages: Int = 0, val referenceVideos: Int = 0, val referenceAudios: Int = 0, val generateAudio: Boolean = false,
        val webSearch: Boolean = false, val promptMax: Int = 4000, val durationMin: Int = 0, val durationMax: Int = 0,
        val creditRates: Map<String, Map<String, Double>>? = null, val videoMaxBytes: Long = 0, val audioMaxBytes: Long = 0,
        @Transient val needsPhoto: Boolean = false,
    )

    private companion object {
        const val COOKIE = "studio_session"
        const val CODE_TTL_MS = 5 * 60 * 1000L
        const val UPDATE_VERSION = "2.0"
        const val UPDATE_FILE = "studio-2.0.apk"
        const val UPDATE_TYPE = "application/vnd.android.package-archive"
        val PROVIDERS = setOf("vk", "yandex")
        val HEX = Regex("[0-9a-fA-F]{16,128}")
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val SIZES = listOf("1:1", "3:4", "4:3", "9:16", "16:9")
        val TIERS = listOf("1K", "2K", "4K")
        val TIER_PRICES = mapOf("1K" to 4.0, "2K" to 6.0, "4K" to 9.0)

        val IMAGE_MODELS = listOf(
            ImageModel("palette-1", "Палитра 1.0", supportsGeneration = true, supportsEdit = true, supportsSizes = SIZES,
                userPrice = 2.0, freeLimit = 3, maxInputImages = 4),
            ImageModel("palette-2", "Палитра 2.0", supportsGeneration = true, supportsEdit = false, supportsSizes = SIZES + "21:9",
                supportsResolution = true, supportedResolutions = TIERS, resolutionPrices = TIER_PRICES, userPrice = 4.0),
            ImageModel("palette-2-edit", "Палитра 2.0 правка", supportsGeneration = false, supportsEdit = true, supportsSizes = SIZES,
                supportsResolution = true, supportedResolutions = TIERS, resolutionPrices = TIER_PRICES, userPrice = 4.0,
                freeLimit = 1, maxInputImages = 8),
            ImageModel("layers-1", "Слои", supportsGeneration = false, supportsEdit = true, supportsSizes = listOf("1:1"),
                supportedResolutions = listOf("auto"), userPrice = 3.0, freeLimit = 2, layerDecomposition = true,
                promptOptional = true, maxInputImages = 1, dedicatedTool = true),
        )

        private val MOTION_PRICES = mapOf("5" to mapOf("480p" to 15.0, "720p" to 25.0), "10" to mapOf("480p" to 28.0, "720p" to 45.0))
        val VIDEO_MODELS = listOf(
            VideoModel("motion-1-t2v", "Движение 1.0", listOf("480p", "720p"), listOf("5", "10"), MOTION_PRICES,
                supportsAspectRatio = true, supportedAspectRatios = listOf("16:9", "9:16", "1:1"), supportedModes = listOf("normal", "fun")),
            VideoModel("motion-1-i2v", "Движение 1.0 по фото", listOf("480p", "720p"), listOf("5", "10"), MOTION_PRICES,
                supportedModes = listOf("normal", "fun", "spicy"), needsPhoto = true),
            VideoModel("seedance-2-0", "Seedance 2.0", listOf("480p", "720p"), listOf("-1", "4", "5", "8", "10", "12"),
                supportsAspectRatio = true, supportedAspectRatios = listOf("16:9", "9:16", "1:1", "4:3", "3:4", "21:9"),
                seedance = true, referenceImages = 9, referenceVideos = 3, referenceAudios = 3, generateAudio = true,
                webSearch = true, durationMin = 4, durationMax = 12,
                creditRates = mapOf("480p" to mapOf("output" to 12.0, "with_video" to 10.0), "720p" to mapOf("output" to 20.0, "with_video" to 16.0)),
                videoMaxBytes = 24L * 1024 * 1024, audioMaxBytes = 15L * 1024 * 1024),
        )
    }
}
