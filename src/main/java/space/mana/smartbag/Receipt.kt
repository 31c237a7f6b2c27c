/*
 * Holds one receipt: its store, totals, item counts, status, payment, payment time and lines.
 */
package space.mana.smartbag

data class Receipt(
    val id: Long,
    val code: String,
    val storeName: String,
    val total: Int,
    val count: Int,
    val unpriced: Int, // товаров без цены
    val status: String,
    val payment: String,
    val paidAt: Long,
    val items: List<ReceiptLine>,
)
