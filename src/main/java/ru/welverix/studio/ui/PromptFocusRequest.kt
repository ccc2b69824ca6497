/*
 * Tries up to four times to focus the prompt and shows the keyboard as soon as a request succeeds.
 */
package ru.welverix.studio.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun requestPromptFocus(
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    repeat(4) {
        if (focusRequester.requestFocus()) {
            keyboardController?.show()
            return
        }
        // Waits one frame before the next try; after four failures it returns without showing the
        // keyboard.
        withFrameNanos {}
    }
}
