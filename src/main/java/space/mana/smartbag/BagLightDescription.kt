/*
 * A stateless semantics block that can be passed straight to a semantics modifier and sets one
 * fixed content description.
 */
package space.mana.smartbag

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Names the bag's light for screen readers. */
internal object BagLightDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Your bag's light"
    }
}
