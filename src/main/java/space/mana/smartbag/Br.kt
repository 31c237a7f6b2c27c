package space.mana.smartbag

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Little-endian cursor over a byte array; strings and byte blocks are prefixed by a u32 length. */
class Br(private val b: ByteArray, start: Int = 0) {
    /**
     * The cursor begins at start, so reads before it are skipped; a start beyond the array length
     * throws IllegalArgumentException.
     */
    private val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).also { it.position(start) }

    /**
     * Masking with 0xff gives 0..255 rather than a sign-extended negative.
     */
    fun u8(): Int = buf.get().toInt() and 0xff
    fun u32(): Int = buf.int
    fun i64(): Long = buf.long
    fun bool(): Boolean = u8() != 0

    fun raw(n: Int): ByteArray = ByteArray(n).also { buf.get(it) }
    /**
     * Reads a u32 length, then exactly that many bytes; a negative length throws.
     */
    fun str(): String = String(raw(u32()), Charsets.UTF_8)
    fun bytes(): ByteArray = raw(u32())
}
