/*
 * A no-argument callback that calls appSettings on the captured AppActions.
 */
package space.mana.smartbag

internal class AccountAppSettingsRef(val actions: AppActions) : (() -> Unit) {
    override operator fun invoke() { actions.appSettings() }
}
