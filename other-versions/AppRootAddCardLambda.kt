/*
 * Passes a NewCard and its string callback unchanged to AppRootActions.addCard.
 */
package space.mana.smartbag

internal class AppRootAddCardLambda(val actions: AppRootActions) : (NewCard, (String) -> Unit) -> Unit {
    override operator fun invoke(p1: NewCard, p2: (String) -> Unit) { actions.addCard(p1, p2) }
}
