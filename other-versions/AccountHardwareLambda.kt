/*
 * Offset handler that ignores the position and only calls actions.openHardware.
 */
package space.mana.smartbag

import androidx.compose.ui.geometry.Offset

internal class AccountHardwareLambda(val actions: AppActions) : (Offset) -> Unit {
    override operator fun invoke(offset: Offset) { actions.openHardware() }
}
