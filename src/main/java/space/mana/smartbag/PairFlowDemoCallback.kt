/*
 * Completes a demo pairing attempt. The busy flag is cleared and the error stored in every case,
 * so a stale error vanishes on success.
 */
package space.mana.smartbag

import androidx.compose.runtime.MutableState

internal class PairFlowDemoCallback(
    private val demoBusy: MutableState<Boolean>,
    private val demoErr: MutableState<String?>,
    private val demo: MutableState<Boolean>,
    private val pairedName: MutableState<String?>,
    private val stage: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(error: String?) {
        demoBusy.value = false
        demoErr.value = error
        // A non-null error leaves demo, pairedName and stage unchanged.
        if (error == null) {
            demo.value = true
            pairedName.value = "Demo bag"
            stage.value = "done"
        }
    }
}
