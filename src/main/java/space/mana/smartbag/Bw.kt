/*
 * Appends fields to an in-memory stream, routing multi-byte values through a little-endian buffer,
 * so strings and blocks carry the u32 length prefix Br reads. Each writer returns this for
 * chaining; done() copies everything written so far.
 */
package space.mana.smartbag

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Little-endian writer; strings and byte blocks are prefixed by a u32 length. */
class Bw {
    private val out = ByteArrayOutputStream()

    private fun le(n: Int, f: (ByteBuffer) -> Unit): Bw {
        val b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        f(b)
        out.write(b.array())
        return this
    }

    /**
     * Only the low 8 bits of v are kept.
     */
    fun u8(v: Int) = apply { out.write(v) }
    fun u32(v: Int) = le(4) { it.putInt(v) }
    fun f64(v: Double) = le(8) { it.putDouble(v) }

    fun str(s: String): Bw {
        val b = s.toByteArray(Charsets.UTF_8)
        // The prefix counts UTF-8 bytes, not characters, so "é" writes length 2.
        u32(b.size)
        out.write(b)
        return this
    }

    @Throws(IOException::class)
    fun bytes(b: ByteArray): Bw {
        u32(b.size)
        out.write(b)
        return this
    }

    fun done(): ByteArray = out.toByteArray()
}
