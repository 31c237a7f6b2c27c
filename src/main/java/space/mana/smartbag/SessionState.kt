/*
 * Snapshot of one shopping session: its store, active flag, last sequence number, budget figures
 * and cart.
 */
package space.mana.smartbag

data class SessionState(
    val sessionId: String, val storeId: String, val storeName: String, val active: Boolean,
    val lastSeq: Long, val budgetCents: Int, val spentCents: Int, val remainingCents: Long,
    val cart: CartState,
)
