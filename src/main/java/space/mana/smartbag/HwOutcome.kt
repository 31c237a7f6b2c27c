package space.mana.smartbag

/** Outcome of the last hardware operation: a status plus an optional message. */
data class HwOutcome(
    val status: String,
    val message: String,
)
