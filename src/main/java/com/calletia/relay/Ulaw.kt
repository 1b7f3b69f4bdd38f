/*
 * Maps each 16-bit PCM sample to one μ-law byte and back. Both functions keep no state and keep
 * the array length, and the round trip loses precision.
 */
package com.calletia.relay

import kotlin.experimental.inv

/**
 * G.711 μ-law codec: 16-bit PCM samples to 8-bit μ-law bytes and back.
 */
object Ulaw {
    private const val BIAS = 0x84

    fun encode(pcm: ShortArray): ByteArray {
        val out = ByteArray(pcm.size)
        for (i in pcm.indices) {
            var s = pcm[i].toInt()
            val sign = if (s < 0) { s = -s; 0x80 } else 0
            // Clamping to 32635 keeps the biased value within 32767, so the exponent search from
            // bit 14 downward finds its top bit.
            if (s > 32635) s = 32635
            s += BIAS
            var exponent = 7
            var expMask = 0x4000
            while (exponent > 0 && (s and expMask) == 0) { exponent--; expMask = expMask shr 1 }
            // For example, 1000 biases to 1132, whose top bit 0x400 gives exponent 3 and mantissa
            // (1132 shr 6) and 0x0F = 1.
            val mantissa = (s shr (exponent + 3)) and 0x0F
            // μ-law bytes are stored bit-inverted; decode inverts them back.
            out[i] = (sign or (exponent shl 4) or mantissa).toByte().inv()
        }
        return out
    }

    fun decode(b: ByteArray): ShortArray {
        val out = ShortArray(b.size)
        for (i in b.indices) {
            val v = b[i].toInt().inv() and 0xFF
            val exponent = (v shr 4) and 0x07
            val mantissa = v and 0x0F
            // Decoding that byte gives (8 + 132) shl 3 − 132 = 988, the nearest step to the
            // original 1000.
            var sample = ((mantissa shl 3) + BIAS) shl exponent
            sample = if ((v and 0x80) != 0) BIAS - sample else sample - BIAS
            out[i] = sample.toShort()
        }
        return out
    }
}
