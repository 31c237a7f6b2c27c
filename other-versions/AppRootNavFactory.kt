/*
 * Stateless singleton factory that returns a new Nav on every call.
 */
package space.mana.smartbag

internal object AppRootNavFactory : (() -> Nav) {
    override operator fun invoke(): Nav = Nav()
}
