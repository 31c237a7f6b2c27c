/*
 * Composable that shows DeleteSheet with the app actions and a hide callback that is remembered
 * per sheets instance.
 */
package space.mana.smartbag

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AccountDeleteContent(val actions: AppActions, val sheets: Sheets) {
    @Composable
    operator fun invoke() {
        val r = remember(sheets) { AccountDeleteHideRef(sheets) }
        DeleteSheet(actions, r)
    }
}
