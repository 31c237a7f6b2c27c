/*
 * Passes a NewCard and its string callback unchanged to AppRootActions.addCard.
 */
package space.mana.smartbag

internal class AppRootAddCardLambda(val actions: AppRootActions) : (NewCard, (String) -> Unit) -> Unit {
    override operator fun invoke(card: NewCard, done: (String) -> Unit) { actions.addCard(card, done) }
}
