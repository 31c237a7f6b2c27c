/*
 * Composable content for one bag's sheet, which binds hide, unpair and rename callbacks to that
 * bag and passes them to BagSheet.
 */
package space.mana.smartbag

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AccountBagSheetContent(val info: BagInfo, val sheets: Sheets, val actions: AppActions) {
    @Composable
    operator fun invoke() {
        // remember keyed on sheets keeps one hide callback across recompositions until sheets
        // changes.
        val r = remember(sheets) { AccountSheetHideRef(sheets) }
        // Unlike the hide callback, these two are rebuilt on every recomposition.
        val u = AccountUnpairBagLambda(actions, info)
        val n = AccountRenameBagLambda(actions, info)
        BagSheet(info, n, u, r)
    }
}
