package space.mana.smartbag

/** A payment card to save. */
data class NewCard(
    val brand: String,
    val last4: String,
    val expMonth: Int,
    val expYear: Int,
    val nickname: String,
    val makeDefault: Boolean,
)
