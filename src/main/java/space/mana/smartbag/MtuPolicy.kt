/*
 * Chooses the next step of MTU negotiation from the answer, the observed size and whether a retry
 * already happened, and judges frames against the 64-byte trust threshold.
 */
package space.mana.smartbag

/** MTU policy as a pure function: a negotiated MTU is only trusted once it is
 *  at least 64, and a missing answer is retried once after discovery. */
object MtuPolicy {
    const val DEFAULT_PAYLOAD = 20

    enum class Next { DISCOVER, RETRY_AFTER_DISCOVERY, PROCEED, TOO_SMALL, UNCONFIRMED }

    /** Whether this transfer may carry large frames; legacy chunking otherwise. */
    fun trusted(observed: Int): Boolean = observed >= CartProtocol.MIN_MTU

    /**
     * A usable answer or observed MTU still passes through one DISCOVER round before PROCEED. For
     * example, answer 23 gives TOO_SMALL, while a null answer with observed 185 and retried false
     * gives DISCOVER.
     */
    fun next(answer: Int?, observed: Int, retried: Boolean, sdk: Int): Next = when {
        answer != null && answer >= CartProtocol.MIN_MTU -> if (retried) Next.PROCEED else Next.DISCOVER
        answer != null -> Next.TOO_SMALL
        observed >= CartProtocol.MIN_MTU -> if (retried) Next.PROCEED else Next.DISCOVER
        !retried -> Next.RETRY_AFTER_DISCOVERY
        sdk >= 34 -> Next.PROCEED                    // Android 14+
        else -> Next.UNCONFIRMED
    }

    /** A frame of exactly the legacy payload size while untrusted is treated
     *  as truncated by a capped MTU. */
    fun truncated(bytes: Int, parsed: Boolean, trusted: Boolean): Boolean =
        !trusted && bytes == DEFAULT_PAYLOAD
}
