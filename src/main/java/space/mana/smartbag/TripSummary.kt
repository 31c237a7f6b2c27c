package space.mana.smartbag

/**
 * Everything that came out of a finished trip.
 */
data class TripSummary(
    val receipt: Receipt,
    val sessionId: String,
    val startedMicros: Long,
    val endedMicros: Long,
    val eventCount: Int,
    val budgetCents: Int,
    val underBudgetCents: Long,
    val text: String,
)
