/*
 * Turns receipts, store arrivals and fixed events into title and body text for Notify, with no
 * Android calls.
 */
package space.mana.smartbag

/**
 * The words of every notification, as pure functions.
 * Prices go through [money].
 */
object NotifyCopy {

    /**
     * Pluralises by count: 1 gives "1 item", while 0 and 3 give "0 items" and "3 items".
     */
    private fun items(n: Int) = "$n item${if (n == 1) "" else "s"}"

    data class Text(val title: String, val body: String)

    /**
     * Any status other than "paid" gets the payment-due wording, and an empty payment label drops
     * the " with ..." part.
     */
    fun receipt(r: Receipt): Text = if (r.status == "paid") Text(
        "Paid ${money(r.total)} at ${r.storeName}",
        "${items(r.count)}" +
        (if (r.payment.isNotEmpty()) " with ${r.payment}" else "") +
        ". Exit code ${r.code}."
    ) else Text(
        "Payment due at ${r.storeName}",
        "${money(r.total)} for ${items(r.count)}. No card was on file, so nothing " +
        "was charged. Show exit code ${r.code} to store staff."
    )

    /**
     * An empty card name means none is on file, so the body asks for one instead.
     */
    fun arrival(store: String, card: String): Text = Text(
        "You're at $store",
        if (card.isNotEmpty())
            "Drop things in your bag. Leaving pays with $card."
        else
            "Add a card before you leave, or you'll pay at the store."
    )

    val bagLost = Text(
        "Your bag disconnected",
        "Keep it near your phone so new items are counted."
    )

    val test = Text(
        "Notifications are on",
        "This is how Bag It reaches you while you shop."
    )
}
