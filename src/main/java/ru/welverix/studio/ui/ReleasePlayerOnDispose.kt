/*
 * Compose disposable-effect result that releases the given ExoPlayer when the effect is disposed.
 */
package ru.welverix.studio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ReleasePlayerOnDispose(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() = player.release()
}
