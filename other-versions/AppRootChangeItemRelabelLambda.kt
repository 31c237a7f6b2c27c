/*
 * Calls relabel with the captured line's sku first, the chosen recommendation's sku second, and
 * then the string callback.
 */
package space.mana.smartbag

internal class AppRootChangeItemRelabelLambda(val actions: AppActions, val change: Line) : (Recommendation, (String?) -> Unit) -> Unit {
    override operator fun invoke(choice: Recommendation, done: (String?) -> Unit) { actions.relabel(change.sku, choice.sku, done) }
}
