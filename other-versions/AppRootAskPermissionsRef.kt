/*
 * A no-argument callback that delegates to askPermissions on the captured AppRootActions.
 */
package space.mana.smartbag

internal class AppRootAskPermissionsRef(val actions: AppRootActions) : (() -> Unit) {
    override operator fun invoke() { actions.askPermissions() }
}
