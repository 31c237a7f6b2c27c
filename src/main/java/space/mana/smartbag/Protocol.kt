package space.mana.smartbag

import org.json.JSONObject

/**
 * Parses bag events, either as a JSON object or in terse form:
 * "ADD A1B2C3D4"  /  "REMOVE A1B2C3D4"  /  "+A1B2C3D4"  /  "-A1B2C3D4", optionally "sku@uid".
 */
object Protocol {

    private val VERB = Regex("""^(ADD|DEL|REMOVE|RM)\s+(.+)$""", RegexOption.IGNORE_CASE)
    // Characters replaced with '_' in keys.
    private val UNSAFE = Regex("""[.#$\[\]/]""")

    /**
     * Example: " a.b/c " becomes "a_b_c". Both JSON and terse SKUs pass through this.
     */
    fun key(s: String): String = s.trim().replace(UNSAFE, "_")

    /** Returns null for anything we can't act on rather than throwing. */
    fun parse(raw: String): BagEvent? {
        val s = raw.trim()
        if (s.isEmpty()) return null

        if (s.startsWith("{")) {
            return try {
                val o = JSONObject(s)
                // A missing op means add; any value other than remove, del or rm also counts as
                // add.
                val op = o.optString("op", "add").lowercase()
                // The first present, non-null field of sku, id, code wins, even if it trims to
                // empty.
                val sku = listOf("sku", "id", "code")
                    .firstNotNullOfOrNull { k -> if (o.has(k) && !o.isNull(k)) o.get(k).toString().trim() else null }
                    .orEmpty()
                if (sku.isEmpty()) null
                else BagEvent(
                    op = if (op == "remove" || op == "del" || op == "rm") "remove" else "add",
                    sku = key(sku),
                    uid = if (o.has("uid") && !o.isNull("uid")) o.get("uid").toString() else null,
                    qty = o.optInt("qty", 1).coerceAtLeast(1),
                )
            } catch (_: Exception) { null }
        }

        var op = "add"
        var rest = s
        // DEL, REMOVE and RM all map to remove; only ADD is add.
        val m = VERB.find(s)
        if (m != null) {
            op = if (m.groupValues[1].equals("ADD", true)) "add" else "remove"
            rest = m.groupValues[2]
        } else if (s.startsWith("+")) {
            rest = s.substring(1)
        } else if (s.startsWith("-")) {
            op = "remove"
            rest = s.substring(1)
        }
        // Limit 2 keeps any further '@' inside the uid; "X@" gives a null uid.
        val parts = rest.trim().split("@", limit = 2)
        val sku = parts[0].trim()
        if (sku.isEmpty()) return null
        val uid = parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
        // Terse events always carry quantity 1.
        return BagEvent(op, key(sku), uid, 1)
    }
}

/** Short walk-out frame: "PAID <code>" when paid, otherwise "DUE <code>". */
fun walkOutSignal(r: Receipt): String =
    if (r.status == "paid") "PAID ${r.code}" else "DUE ${r.code}"
