package ru.welverix.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.cutoutModel

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(StudioUiState())
    /** Экранное состояние студии. */
    val state: StateFlow<StudioUiState> = _state

    /** Фото текущей отправки, запоминаемые до ответа API. */
    private var pendingKeep: KeptSubmission? = null

    // Image generation.
    fun generateImage() = launchGenerate {
        val s = _state.value
        val model = selectedImageModel(s) ?: return@launchGenerate "Нет модели"
        // Промпт обрезается по краям и ограничен по длине.
        val prompt = s.imagePrompt.trim()
        // The 5000-character limit is checked after trimming, so surrounding whitespace never
        // counts.
        if (prompt.length > 5000) return@launchGenerate "Слишком длинный промпт"
        // An empty prompt is accepted only when the model is marked promptOptional.
        if (prompt.isEmpty() && !model.promptOptional) return@launchGenerate "Введите описание"
        val references = s.imagePhotos.mapNotNull { it.url }
        // Photos still uploading have no url and would be silently dropped by mapNotNull, so a
        // size mismatch rejects the request. An empty photo list passes with no references.
        if (s.imagePhotos.isNotEmpty() && references.size != s.imagePhotos.size) return@launchGenerate "Фото ещё не загружено"
        pendingKeep = KeptSubmission(photos = s.imagePhotos.mapNotNull { f -> f.url?.let { f.id to it } })
        // A blank resolution falls back to "1K".
        val resolution = s.imageResolution.ifBlank { "1K" }
        applyJobResult(remote { generateImageResult(prompt, model, s, resolution, references) })
        // Null signals success; each failed check returns its message instead.
        null
    }

    // Background removal.
    fun generateCutout() = launchGenerate {
        val s = _state.value
        val catalog = s.catalog ?: return@launchGenerate "Каталог не загружен"
        val model = cutoutModel(catalog) ?: return@launchGenerate "Модель вырезания недоступна"
        val photo = s.cutoutPhoto ?: return@launchGenerate "Нужно одно фото"
        val url = photo.url ?: return@launchGenerate "Фото ещё не загружено"
        pendingKeep = KeptSubmission(cutoutPhoto = photo.id to url)
        val caption = s.cutoutCaption.trim()
        if (caption.length > 5000) return@launchGenerate "Слишком длинный промпт"
        applyJobResult(remote { generateCutoutResult(caption, model, url) })
        null
    }

}
