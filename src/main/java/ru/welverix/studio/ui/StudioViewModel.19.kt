package ru.welverix.studio.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.welverix.studio.data.AppUpdateInfo
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.SessionResponse
import ru.welverix.studio.data.StudioApi
import ru.welverix.studio.data.StudioHttp
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.isNewerAppFile
import ru.welverix.studio.logic.parseSiteOrigin
import ru.welverix.studio.logic.safeUpdateFileName

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private companion object

    private val prefs = application.getSharedPreferences("welverix", Context.MODE_PRIVATE)

    private var activeOrigin: String? = null

    private val http = StudioHttp { activeOrigin }

    private var cachedApi: StudioApi? = null

    private var cachedApiOrigin: String? = null

    private fun cachedOriginMatches(): Boolean = cachedApiOrigin == activeOrigin
    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state

    private suspend fun switchSite(raw: String) {
        _state.update { it.copy(connecting = true, error = null) }
        val previousOrigin = activeOrigin
        val candidate = if (raw.isBlank()) {
            connectOrigin("")
        } else {
            val parsed = parseSiteOrigin(raw)
            if (parsed == null) {
                _state.update { it.copy(connecting = false, error = "Не получилось") }
                return
            }
            activeOrigin = parsed
            cachedApi = null
            // Only an unreachable host (code 0) rejects the origin; any other answer means it responds.
            when (val probe = remote { api().origins() }) {
                is Remote.Ok -> parsed
                is Remote.Fail -> if (probe.code == 0) null else parsed
            }
        }
        if (candidate == null) {
            activeOrigin = previousOrigin
            cachedApi = null
            _state.update { it.copy(connecting = false, error = "Не открывается") }
            return
        }
        if (raw.isBlank()) {
            prefs.edit().remove("typed_host").apply()
        } else {
            prefs.edit().putString("typed_host", raw.take(300)).apply()
        }
        rememberOrigin(candidate)
        _state.update { it.copy(connecting = false, activeOrigin = raw, error = null) }
        if (_state.value.loggedIn) reloadCore()
        checkForAppUpdate()
    }

    private fun applyAccount(response: SessionResponse) {
        val nickname = response.user?.nickname?.trim().orEmpty()
        if (nickname.isNotEmpty()) {
            _state.update { it.copy(nickname = nickname) }
        }
    }

    private fun applyUpdate(info: AppUpdateInfo) {
        val installedCopy =
            isNewerAppFile(info.available, info.downloadUrl, info.fileUpdatedAt, installedAt())
        val installedKey = prefs.getString("dismissed_update", "").orEmpty()
        _state.update {
            it.copy(
                checkingUpdate = false,
                appUpdate = if (installedCopy) info else null,
                updateRequired = installedCopy && (info.force || info.artifactKey != installedKey),
            )
        }
    }

    private suspend fun downloadUpdate(update: AppUpdateInfo) {
        val application = getApplication<Application>()
        val fileName = safeUpdateFileName(update.fileName)
        runCatching {
            withContext(Dispatchers.IO) {
                val download = application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: application.filesDir
                val localFile = File(download, fileName)
                http.openResponse(Request.Builder().url(update.downloadUrl).build()).use { response ->
                    if (!response.isSuccessful) error("Ошибка сети")
                    val body = response.body ?: error("Пустой ответ")
                    val buffer = ByteArray(65_536)
                    val header = ByteArray(4)
                    var hasBytes = false
                    var retryAfterBranch = false
                    localFile.outputStream().use { output ->
                        var total = 0L
                        body.source().inputStream().use { input ->
                            while (true) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                if (!hasBytes) {
                                    hasBytes = true
                                    header.indices.forEach { header[it] = buffer[it] }
                                    val type = response.header("Content-Type").orEmpty()
                                    if (!looksLikeApk(header, header.size, type)) {
                                        localFile.delete()
                                        retryAfterBranch = true
                                        break
                                    }
                                }
                                output.write(buffer, 0, count)
                                total += count.toLong()
                                _state.update {
                                    it.copy(
                                        updateDownload = UpdateDownload(
                                            UpdatePhase.Downloading,
                                            total,
                                            maxOf(total, update.sizeBytes),
                                            fileName = fileName,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                    if (retryAfterBranch) error("Файл повреждён, повтори ещё раз")
                }
                localFile.absolutePath
            }
        }.onSuccess { path ->
            _state.update {
                it.copy(
                    updateDownload = UpdateDownload(
                        UpdatePhase.Ready,
                        File(path).length(),
                        File(path).length(),
                        fileName = fileName,
                        filePath = path,
                    ),
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            _state.update {
                it.copy(
                    updateDownload = UpdateDownload(
                        UpdatePhase.Failed,
                        error = "Не скачалось",
                        fileName = fileName,
                    ),
                )
            }
        }
    }

    private fun looksLikeApk(bytes: ByteArray, size: Int, type: String): Boolean {
        val lowered = type.lowercase()
        if (lowered.contains("text/html") || lowered.contains("text/plain")) return false
        return size >= 2 && bytes[0].toInt().toChar() == 'P' && bytes[1].toInt().toChar() == 'K'
    }

    private fun packageVersion(): String =
        runCatching {
            getApplication<Application>().packageManager
                .getPackageInfo(getApplication<Application>().packageName, 0)
                .versionName
                .orEmpty()
                .trim()
        }.getOrDefault("").ifBlank { "1.0" }

    private fun installedAt(): Long =
        runCatching {
            getApplication<Application>().packageManager
                .getPackageInfo(getApplication<Application>().packageName, 0)
                .lastUpdateTime
        }.getOrDefault(0L)

    private fun api(): StudioApi {
        cachedApi?.let { if (cachedOriginMatches()) return it }
        return http.api(activeOrigin).also {
            cachedApiOrigin = activeOrigin
            cachedApi = it
        }
    }

    private fun deviceId(): String {
        val old = prefs.getString("device_id", "").orEmpty()
        if (old.length >= 16) return old
        val fresh = token() + token()
        prefs.edit().putString("device_id", fresh).apply()
        return fresh
    }

    private fun token(): String = UUID.randomUUID().toString().replace("-", "")

}
