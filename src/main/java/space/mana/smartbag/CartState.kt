/*
 * Immutable cart snapshot with store, nearest location, bag, payment and last receipt; totals are
 * plain fields.
 */
package space.mana.smartbag

data class CartState(
    val storeId: String,
    val storeName: String,
    val storeAddress: String,
    val distanceM: Int,
    val nearestName: String,
    val nearestM: Int,
    val bag: String,
    val payment: String,
    val leaving: Boolean,
    val totalCents: Int,
    val itemCount: Int,
    val lines: List<Line>,
    val lastReceipt: Receipt?,
)
