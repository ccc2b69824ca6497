package ru.welverix.studio.ui

import android.content.ClipData
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

// Копирует промпт в clipboard и после этого ставит флаг "Скопировано".
internal suspend fun copyPromptToClipboard(
    clipboard: Clipboard,
    prompt: String,
    copied: MutableState<Boolean>,
) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("prompt", prompt)))
    // The flag is set only after setClipEntry returns. If it throws, the flag is left unchanged.
    copied.value = true
}
