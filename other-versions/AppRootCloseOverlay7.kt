/*
 * A callback that closes the overlay by setting the captured Nav's overlay to null.
 */
package space.mana.smartbag

internal class AppRootCloseOverlay7(val nav: Nav) : (() -> Unit) {
    override operator fun invoke() { nav.overlay = null }
}
