package ru.welverix.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.welverix.studio.data.StudioJob
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.ReuseTarget
import ru.welverix.studio.logic.reuseDraft

/**
 * The studio's state and its actions.
 */
class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()
    private val photoIds = AtomicLong(0)
    private var pendingKeep = KeptSubmission()

    fun generateVideo() = launchGenerate {
        val state = _state.value
        val model = selectedVideoModel(state) ?: return@launchGenerate "Нет модели"
        val prompt = state.videoPrompt.trim()
        if (prompt.isEmpty()) return@launchGenerate "Введите описание"
        // Seedance uses the model's own prompt limit, raised to at least 3 so it can never fall
        // below the 3-character minimum checked next. For example, a promptMax of 0 gives a limit
        // of 3. Other models get a fixed 4000.
        if (prompt.length > (if (model.seedance) model.promptMax.coerceAtLeast(3) else 4000)) {
            return@launchGenerate "Слишком длинный промпт"
        }
        // Length is counted after trimming, so "  ab  " is rejected as 2 characters.
        if (model.seedance && (prompt.length < 3)) return@launchGenerate "Слишком короткое описание"
        // Seedance takes either a frame pair or the reference sets, not both.
        val framesGiven = state.videoFirst != null || state.videoLast != null
        val refsGiven = state.videoRefImages.isNotEmpty() ||
            state.videoRefVideos.isNotEmpty() || state.videoRefAudios.isNotEmpty()
        if (model.seedance && framesGiven && refsGiven) {
            return@launchGenerate "Кадры и референсы вместе не используются"
        }
        // A last frame without a first frame is refused, while a first frame alone is accepted.
        if (model.seedance && state.videoLast != null && state.videoFirst == null) {
            return@launchGenerate "Для последнего кадра нужен первый"
        }
        if (model.seedance && seedancePending(state)) return@launchGenerate "Файл ещё не загружен"
        val photoUrl = state.videoPhoto?.url
        // A non-Seedance photo that is attached but has no URL yet blocks the request, but having
        // no photo at all is allowed.
        if (!model.seedance && state.videoPhoto != null && photoUrl.isNullOrBlank()) {
            return@launchGenerate "Фото ещё не загружено"
        }
        // Only files that already have a non-blank URL are kept with the submission.
        pendingKeep = if (model.seedance) {
            KeptSubmission(
                first = state.videoFirst?.let { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
                last = state.videoLast?.let { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
                refs = state.videoRefImages.mapNotNull { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
                videos = state.videoRefVideos.mapNotNull { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
                audios = state.videoRefAudios.mapNotNull { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
            )
        } else {
            KeptSubmission(
                photo = state.videoPhoto?.let { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
            )
        }
        // Blank entries are dropped. The chosen mode or aspect is sent only if it appears in these
        // lists, and a model without aspect support always gets a null aspect.
        val modes = model.supportedModes.orEmpty().filter { it.isNotBlank() }
        val ratios = if (model.supportsAspectRatio) {
            model.supportedAspectRatios.orEmpty().filter { it.isNotBlank() }
        } else {
            emptyList()
        }
        val result = remote {
            repo.generateVideo(
                prompt = prompt,
                model = model.id,
                resolution = state.videoResolution?.takeIf { it.isNotBlank() },
                duration = state.videoDuration,
                aspectRatio = state.videoAspect?.takeIf { it in ratios },
                videoMode = state.videoMode?.takeIf { it in modes },
                photoUrl = if (model.seedance) null else photoUrl,
                firstFrameUrl = if (model.seedance) state.videoFirst?.url else null,
                lastFrameUrl = if (model.seedance) state.videoLast?.url else null,
                referenceImageUrls = if (model.seedance) state.videoRefImages.mapNotNull { it.url }
                else null,
                referenceVideoUrls = if (model.seedance) state.videoRefVideos.mapNotNull { it.url }
                else null,
                referenceAudioUrls = if (model.seedance) state.videoRefAudios.mapNotNull { it.url }
                else null,
                generateAudio = if (model.supportsGenerateAudio) state.videoAudio else null,
                webSearch = if (model.supportsWebSearch && framesGiven && !refsGiven) {
                    state.videoSearch
                } else {
                    null
                },
            )
        }
        applyJobResult(result)
        // Null is the success outcome, and every early return above yields a message string
        // instead.
        null
    }

    /** Re-opens a past generation as a fresh draft in the matching tab, keeping its photos. */
    fun reuse(job: StudioJob) {
        val draft = reuseDraft(job, _state.value.catalog) ?: return
        // Each input URL becomes a photo with a fresh local id.
        val photos = draft.inputUrls.map { url ->
            PhotoRef(photoIds.incrementAndGet(), url, url)
        }
        _state.update { current ->
            // Every reuse starts from a reset screen and flags a model that is no longer offered.
            val state = current.copy(
                notice = if (draft.modelMissing) "Модель больше недоступна" else null,
                noticeIsError = false,
                resultJob = null,
                resultPage = 0,
                selecting = false,
                selectedJobIds = emptySet(),
                editorOpen = null,
                editorDraft = null,
            )
            reconcile(
                when (draft.target) {
                    ReuseTarget.Video -> state.copy(
                        tab = StudioTab.Video,
                        videoPhoto = if (draft.firstFrame.isBlank() && draft.referenceImages.isEmpty()) {
                            photos.firstOrNull()
                        } else {
                            null
                        },
                        videoPrompt = draft.prompt,
                        videoFamilyId = draft.familyId,
                        videoVersionId = draft.versionId,
                        videoModelId = draft.modelId,
                        videoResolution = draft.resolution,
                        videoDuration = draft.duration,
                        videoAspect = draft.aspect,
                        videoMode = draft.videoMode,
                        videoFirst = reusePhotoFromUrl(draft.firstFrame),
                        videoLast = reusePhotoFromUrl(draft.lastFrame),
                        videoRefImages = draft.referenceImages.mapNotNull { reusePhotoFromUrl(it) },
                        videoRefVideos = draft.referenceVideos.mapIndexed { i, u ->
                            ClipRef(photoIds.incrementAndGet(), "Видео", u, draft.referenceVideoLengths.getOrNull(i) ?: 0.0)
                        },
                        videoRefAudios = draft.referenceAudios.map {
                            ClipRef(photoIds.incrementAndGet(), "Аудио", it, 0.0)
                        },
                        videoAudio = draft.generateAudio,
                        videoSearch = draft.webSearch,
                    )
                    ReuseTarget.Image -> state.copy(
                        tab = StudioTab.Image,
                        imagePrompt = draft.prompt,
                        imageFamilyId = draft.familyId,
                        imageVersionId = draft.versionId,
                        imageModelId = draft.modelId,
                        imageAspectRatio = draft.aspect,
                        imageResolution = draft.resolution,
                        numImages = draft.count.coerceIn(1, 4),
                        selectedPhotoIds = photos,
                    )
                    ReuseTarget.Cutout -> state.copy(
                        tab = StudioTab.Cutout,
                        cutoutPhoto = photos.firstOrNull(),
                        cutoutMode = draft.prompt,
                    )
                }
            )
        }
        // Both tabs are remembered from the state after the update, whichever tab the draft
        // targeted.
        rememberImage(_state.value)
        rememberVideo(_state.value)
    }

}
