/*
 * A callback that clears the captured Nav's overlay by setting it to null.
 */
package space.mana.smartbag

internal class AppRootCloseOverlay4(val nav: Nav) : (() -> Unit) {
    override operator fun invoke() { nav.overlay = null }
}
