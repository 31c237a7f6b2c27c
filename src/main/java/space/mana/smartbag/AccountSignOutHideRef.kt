/*
 * A no-argument callback that hides the captured Sheets when invoked.
 */
package space.mana.smartbag

internal class AccountSignOutHideRef(val sheets: Sheets) : (() -> Unit) {
    override operator fun invoke() { sheets.hide() }
}
