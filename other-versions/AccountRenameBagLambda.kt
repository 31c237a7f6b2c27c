/*
 * Forwards a new name and its string callback to AppActions.renameBag for the captured bag's id.
 */
package space.mana.smartbag

internal class AccountRenameBagLambda(val actions: AppActions, val info: BagInfo) : (String, (String) -> Unit) -> Unit {
    override operator fun invoke(name: String, done: (String) -> Unit) { actions.renameBag(info.id, name, done) }
}
