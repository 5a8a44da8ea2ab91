/*
 * Builds three biquad stages from integer dB gains at construction and applies them to each PCM16
 * frame. Because the stages keep filter state, reusing one instance keeps continuity across
 * frames.
 */
package com.norritec.gateway.audio

/**
 * Rantai EQ 3-band. Urutan: Bass (lowshelf ~300 Hz) → Mid (peak ~1 kHz) →
 * Treble (highshelf ~2.2 kHz). Jika semua 0 dB, rantai kosong (lolos apa adanya).
 * Koefisien dihitung untuk fs=8000 Hz (laju audio DMR).
 */
class EqChain(bassDb: Int, midDb: Int, trebleDb: Int) {
    /**
     * This is an exact integer check, so any nonzero gain builds all three stages, including
     * stages at 0 dB.
     */
    val flat: Boolean = bassDb == 0 && midDb == 0 && trebleDb == 0

    private val chain: Array<BiquadFilter> = if (flat) emptyArray() else arrayOf(
        BiquadFilter(designBiquad("lowshelf", 300.0, 8000.0, 0.707, bassDb.toDouble())),
        BiquadFilter(designBiquad("peak", 1000.0, 8000.0, 0.8, midDb.toDouble())),
        BiquadFilter(designBiquad("highshelf", 2200.0, 8000.0, 0.707, trebleDb.toDouble())),
    )

    /** Proses frame PCM16 in-place. */
    fun process(s: ShortArray) {
        if (!flat) runChain(s, chain)
    }
}
