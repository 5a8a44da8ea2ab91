/*
 * Runs one second-order section over PCM16 frames in place. It keeps z1 and z2 between calls so
 * that consecutive frames filter as one continuous stream.
 */
package com.norritec.gateway.audio

/** Biquad Direct Form II Transposed. */
class BiquadFilter(coeffs: BiquadCoeffs) {
    private val b0 = coeffs.b0
    private val b1 = coeffs.b1
    private val b2 = coeffs.b2
    private val a1 = coeffs.a1
    private val a2 = coeffs.a2
    private var z1 = 0.0
    private var z2 = 0.0

    fun processSample(x: Double): Double {
        val y = b0 * x + z1
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }

    /** Proses frame PCM16; hasil di-clamp ke -32768..32767. */
    fun process(samples: ShortArray) {
        for (i in samples.indices) {
            val out = processSample(samples[i].toDouble())
            // toInt truncates toward zero, and then out-of-range results saturate.
            samples[i] = out.toInt().coerceIn(-32768, 32767).toShort()
        }
    }
}
