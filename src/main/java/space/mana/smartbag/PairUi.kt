package space.mana.smartbag

/** State of the pairing screen. */
internal data class PairUi(
    val scan: String,
    val found: List<FoundBag>,
    /** When this scan began. */
    val startedAt: Long,
    /** Optional probe reading, if any. */
    val probe: Probe? = null,
)
