/*
 * Builds a video generation request from the UI state and the chosen model, then sends it. The
 * seedance flag picks one of two request shapes. With it set, first and last frames, reference
 * media, audio and web search are filled in, and inputUrls stays empty. Without it, only url goes
 * in as input and those fields stay null.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.JobResponse
import ru.welverix.studio.data.VideoGenerateRequest
import ru.welverix.studio.data.VideoModel

/**
 * A blank state field falls back to the model's first listed option, then to 720p or 5. When
 * seedance is set, a blank duration goes straight to 5. Aspect and mode are null when their lists
 * are empty. Blank media urls are dropped. Web search is on only when videoSearch is set and
 * frames and refs are both false.
 */
internal suspend fun requestVideo(
    model: StudioViewModel,
    prompt: String,
    videoModel: VideoModel,
    state: StudioUiState,
    aspects: List<String>,
    modes: List<String>,
    seedance: Boolean,
    url: String?,
    frames: Boolean,
    refs: Boolean,
): JobResponse =
    model.api().generateVideo(
        VideoGenerateRequest(
            prompt = prompt,
            modelId = videoModel.id.orEmpty(),
            resolution = state.videoResolution.ifBlank { videoModel.supportedResolutions.orEmpty().firstOrNull().orEmpty().ifBlank { "720p" } },
            duration = state.videoDuration.ifBlank { if (seedance) "5" else videoModel.supportedDurations.orEmpty().firstOrNull().orEmpty().ifBlank { "5" } },
            aspectRatio = aspects.takeIf { it.isNotEmpty() }?.let { state.videoAspect.ifBlank { it.first() } },
            videoMode = modes.takeIf { it.isNotEmpty() }?.let { state.videoMode.ifBlank { it.first() } },
            inputUrls = if (seedance) emptyList() else listOfNotNull(url),
            firstFrameUrl = if (seedance) state.videoFirst?.url?.ifBlank { null } else null,
            lastFrameUrl = if (seedance) state.videoLast?.url?.ifBlank { null } else null,
            referenceImageUrls = if (seedance) state.videoRefImages.mapNotNull { it.url?.ifBlank { null } } else null,
            referenceVideoUrls = if (seedance) state.videoRefVideos.mapNotNull { it.url?.ifBlank { null } } else null,
            referenceAudioUrls = if (seedance) state.videoRefAudios.mapNotNull { it.url?.ifBlank { null } } else null,
            generateAudio = if (seedance) state.videoSound else null,
            webSearch = if (seedance) state.videoSearch && !frames && !refs else null,
        )
    )
