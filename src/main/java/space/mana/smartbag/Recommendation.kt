package space.mana.smartbag

/** Staple recommendation: an item to suggest, with its price and the reason for it. */
data class Recommendation(val sku: String, val name: String, val priceCents: Int, val reason: String)
