/*
 * Wraps a pairing completion callback so the outer done always receives the result first. Only a
 * null error then records the name and sets stage to "done".
 */
package space.mana.smartbag

import androidx.compose.runtime.MutableState

internal class PairFlowDoneCallback(
    private val done: (@ParameterName("error") String?) -> Unit,
    private val name: String,
    private val pairedName: MutableState<String?>,
    private val stage: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(error: String?) {
        done(error)
        if (error == null) {
            pairedName.value = name
            stage.value = "done"
        }
    }
}
