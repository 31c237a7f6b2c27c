/*
 * Simulates a cart agent that serves one session at a time. control() parses a verb, then inside
 * post updates sid, active, seq and the unacked backlog and replies through onStatus. crossing()
 * appends a numbered event to that backlog and delivers it through onEvent. An event stays in the
 * backlog until an ACK carrying the current sid removes it by seq.
 */
package space.mana.smartbag

/** The mock cart agent. One state machine: S|<sid>|(IDLE|ACTIVE)|<seq>|<unacked>|<device>
 * answers SYNC. Each crossing is an event with its own seq; events stay in the
 * unacked backlog until ACKed and are re-emitted when the same session is started again. */
class MockCart(
    val device: String,
    private val onStatus: (String) -> Unit,
    private val onEvent: (String) -> Unit,
    /** Defers work so replies land after the verb handler returned. */
    private val post: (() -> Unit) -> Unit = { it() },
) {
    var sid: String? = null
        private set
    var active = false
        private set
    var seq = 0L
        private set
    /** seq → rendered event, oldest-first: the re-emit queue. ACK is by seq. */
    private val unacked = LinkedHashMap<Long, String>()

    val unackedCount: Int get() = unacked.size

    fun status() = "S|${sid ?: "-"}|${if (active) "ACTIVE" else "IDLE"}|$seq|${unacked.size}|$device"

    /** One SYNC|START|STOP|ACK verb. STOP of the current session resets all state. */
    fun control(text: String) {
        // Splitting an empty text still yields one empty element, so p[0] always exists and falls
        // through to the unknown-command error.
        val p = text.split('|')
        post {
            when (p[0]) {
                "START" -> if (p.size == 3 && CartProtocol.validSid(p[1]) && CartProtocol.validStore(p[2])) {
                    // Restarting the already-active session keeps seq and the backlog. Any other
                    // valid START, even with a different sid while active, discards the old events
                    // and resets seq to 0, so the next crossing gets seq 1.
                    if (active && sid == p[1]) {
                        onStatus("OK|START|${p[1]}"); unacked.values.toList().forEach(onEvent) // re-emit unacked
                    } else {
                        sid = p[1]; active = true; seq = 0; unacked.clear()
                        onStatus("OK|START|${p[1]}")
                    }
                } else onStatus("ERR|BAD_CMD|bad START")
                "STOP" -> if (p.size == 2) {
                    // A STOP naming another sid is still answered OK but changes nothing.
                    if (sid == p[1]) { sid = null; active = false; seq = 0; unacked.clear() }
                    onStatus("OK|STOP|${p[1]}")
                } else onStatus("ERR|BAD_CMD|bad STOP")
                "ACK" -> if (p.size == 3 && p[1] == sid) p[2].toLongOrNull()?.let { unacked.remove(it) } // stray/mismatched: discarded
                "SYNC" -> onStatus(status())
                else -> onStatus("ERR|BAD_CMD|unknown command")
            }
        }
    }

    /** One simulated gate crossing → one sequenced event, which lands in the
     * backlog and is sent to the app. Returns false when no session is active. */
    fun crossing(action: String, label: String, confidence: Int = 90): Boolean {
        if (!active) return false
        seq += 1; val s = "$seq|$action|$label|$confidence"
        unacked[seq] = s
        // Insertion order follows seq, so the first key is the lowest seq. With 65 pending events,
        // that oldest one is dropped and 64 remain.
        while (unacked.size > 64) unacked.remove(unacked.keys.first()) // bounded backlog
        post { onEvent(s) }
        return true
    }
}
