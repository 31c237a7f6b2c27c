@file:JvmName("ProtocolKt")

package space.mana.smartbag

/** Short walk-out frame: "PAID <code>" when paid, otherwise "DUE <code>". */
fun walkOutSignal(r: Receipt): String =
    if (r.status == "paid") "PAID ${r.code}" else "DUE ${r.code}"
