/*
 * A no-argument callback that calls appSettings on the captured AppRootActions.
 */
package space.mana.smartbag

internal class AppRootAppSettingsRef(val actions: AppRootActions) : (() -> Unit) {
    override operator fun invoke() { actions.appSettings() }
}
