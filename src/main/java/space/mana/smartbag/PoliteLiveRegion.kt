/*
 * Being an object, every caller shares one lambda instance. Applying it sets the node's liveRegion
 * semantics to Polite.
 */
package space.mana.smartbag

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

/** Marks a polite live region, announced without interrupting when it changes. */
internal object PoliteLiveRegion : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.liveRegion = LiveRegionMode.Polite
    }
}
