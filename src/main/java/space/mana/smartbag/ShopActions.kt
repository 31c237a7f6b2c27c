/*
 * Callbacks the views invoke on user taps; members with empty bodies do nothing by default, so an
 * implementer overrides only the actions it supports.
 */
package space.mana.smartbag

/** Everything a tap can do. */
interface ShopActions {
    fun remove(sku: String)
    fun setQty(sku: String, qty: Int) {}   // default = no-op
    fun connectBag()
    fun retry()
    fun demoWalkOut()
    fun demoDrop()
    fun openPairing() {}
    fun openAddCard() {}
    fun locationSettings()
    /** Choose which wallet card pays this trip. */
    fun chooseCard() {}
    fun finishReceipt()
    fun dismissVisit() {}
    fun changeItem(@Suppress("UNUSED_PARAMETER") line: Line) {} // default no-op
    fun openBudget() {}
}
