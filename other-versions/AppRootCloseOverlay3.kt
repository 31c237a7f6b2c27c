/*
 * A callback that closes the overlay by setting the captured Nav's overlay to null.
 */
package space.mana.smartbag

internal class AppRootCloseOverlay3(val nav: Nav) : (() -> Unit) {
    override operator fun invoke() { nav.overlay = null }
}
