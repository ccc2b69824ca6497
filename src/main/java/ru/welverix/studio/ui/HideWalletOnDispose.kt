/*
 * Effect result that hides the wallet by clearing its visibility flag when the effect is disposed.
 */
package ru.welverix.studio.ui

import androidx.compose.runtime.DisposableEffectResult

class HideWalletOnDispose(private val vm: StudioViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.setWalletVisible(false)
    }
}
