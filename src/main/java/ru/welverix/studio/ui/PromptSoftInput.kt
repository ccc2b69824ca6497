/*
 * Switches the enclosing dialog window to resize for the soft keyboard; it does nothing when the
 * view's parent is not a DialogWindowProvider.
 */
package ru.welverix.studio.ui

import android.view.View
import android.view.WindowManager
import androidx.compose.ui.window.DialogWindowProvider

internal suspend fun adjustPromptSoftInput(view: View) {
    (view.parent as? DialogWindowProvider)?.window?.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
    )
}
