/*
 * Forwards an unpair request for the captured bag's id, with its callback, to
 * AppActions.unpairBag.
 */
package space.mana.smartbag

internal class AccountUnpairBagLambda(val actions: AppActions, val info: BagInfo) : ((String) -> Unit) -> Unit {
    override operator fun invoke(done: (String) -> Unit) { actions.unpairBag(info.id, done) }
}
