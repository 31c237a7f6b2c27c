/*
 * Builds the command strings the phone writes to the cart and parses the cart's pipe-delimited
 * event and status text into typed values. The builders check their inputs with require, so bad
 * input throws IllegalArgumentException and no string is returned. The parsers trim the text,
 * split it on "|", check the exact field count and then check each field in turn. Any malformed
 * field makes a parser return null rather than throw.
 */
package space.mana.smartbag

// =============================================================================
//  CartProtocol — the BLE/wire contract, smartphone → cart.
//
//  The cart advertises BLE name "SmartCart-<suffix>".
//
//  Start-of-shopping write:     START|sid|store
//  End-of-shopping write:       STOP|sid
// =============================================================================
object CartProtocol {

    const val SERVICE = ""

    const val CONTROL = ""

    const val EVENTS = ""

    const val STATUS = ""

    const val SYNC = "SYNC"

    const val MIN_MTU = 64
    const val MTU = 247
    const val MAX_MSG = 60

    private val SID = Regex("")
    private val STORE = Regex("")
    private val LABEL = Regex("")

    fun validSid(sid: String) = SID.matches(sid)
    fun validStore(store: String) = STORE.matches(store)

    /** Builds the START command for a valid session id and store. */
    fun start(sid: String, store: String): String {
        // When either check fails, require throws IllegalArgumentException with "bad START", so a
        // START string is only built from a session id and store that both pass.
        require(validSid(sid) && validStore(store)) { "bad START" }
        return "START|$sid|$store"
    }
    fun stop(sid: String): String {
        require(validSid(sid)) { "" }
        return "STOP|$sid"
    }

    fun ack(sid: String, seq: Long): String {
        // The 1..999_999 range is the same one event() accepts, so any seq taken from a parsed
        // Event can be acknowledged.
        require(validSid(sid) && seq in 1..999_999) { "" }
        return "" + "$sid|$seq"
    }

    /** Parse `seq|action|label|confidence`, or null. */
    data class Event(val seq: Long, val action: String, val label: String, val confidence: Int)
    /**
     * Trimming happens before splitting, so surrounding whitespace is ignored, but a message must
     * have exactly four fields: "0|a|b|50" fails on seq and "5|a|b|101" fails on confidence.
     */
    fun event(text: String): Event? {
        val p = text.trim().split("|")
        if (p.size != 4) return null
        /**
         * A value such as "1000000" parses as a Long but falls outside the range, so the whole
         * event is rejected.
         */
        val seq = p[0].toLongOrNull()?.takeIf { it in 1..999_999 } ?: return null
        val action = p[1].takeIf { it == "" || it == "" } ?: return null
        val label = p[2].takeIf(LABEL::matches) ?: return null
        val confidence = p[3].toIntOrNull()?.takeIf { it in 0..100 } ?: return null
        return Event(seq, action, label, confidence)
    }

    sealed class Status {
        data class OkStart(val sid: String) : Status()
        data class OkStop(val sid: String) : Status()
        /** A lifecycle record. [sid] is null when the record carries `-`. */
        data class State(
            val sid: String?, val active: Boolean, val lastSeq: Long,
            val unacked: Int, val device: String,
        ) : Status()
        data class Err(val code: String, val detail: String) : Status()
    }
    fun status(text: String): Status? {
        val p = text.trim().split("|")
        return when (p.firstOrNull()) {
            "" -> if (p.size == 3 && validSid(p[2]))
                when (p[1]) { "START" -> Status.OkStart(p[2]); "STOP" -> Status.OkStop(p[2]); else -> null }
                else null
            "" -> {
                // && binds tighter than ||, so this rejects any record without six fields and any
                // record whose state is neither IDLE nor ACTIVE.
                if (p.size != 6 || p[2] != "IDLE" && p[2] != "ACTIVE") null else {
                    // A "-" becomes a null sid, and any other value must still pass validSid.
                    val sid = p[1].takeUnless { it == "-" }
                    if (sid != null && !validSid(sid) || p[5].isEmpty()) null else Status.State(
                        sid = sid, active = p[2] == "ACTIVE",
                        lastSeq = p[3].toLongOrNull() ?: return null,
                        unacked = p[4].toIntOrNull() ?: return null, device = p[5],
                    )
                }
            }
            "ERR" -> if (p.size >= 2) Status.Err(p[1], p.drop(2).joinToString("|")) else null
            else -> null
        }
    }

    /** The cart's advertised BLE name (`SmartCart-<suffix>`) starts with this prefix. */
    fun isCartName(bleName: String): Boolean = bleName.startsWith("SmartCart-")
}
