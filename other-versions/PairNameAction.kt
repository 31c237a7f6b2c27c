/*
 * A no-argument action, such as a click handler, that forwards its stored pair function, state
 * holders and initial name to runPairing.
 */
package space.mana.smartbag

import androidx.compose.runtime.MutableState

internal class PairNameAction(
    private val onPair: (String, (String?) -> Unit) -> Unit,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val name: MutableState<String>,
    private val initial: String,
) : () -> Unit {
    override fun invoke() {
        runPairing(onPair, busy, err, name, initial)
    }
}
