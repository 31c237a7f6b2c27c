/*
 * Calls endPairing when the DisposableEffect that returned this is disposed.
 */
package space.mana.smartbag

import androidx.compose.runtime.DisposableEffectResult

internal class PairEndingDisposable(private val actions: AppActions) : DisposableEffectResult {
    override fun dispose() {
        actions.endPairing()
    }
}
