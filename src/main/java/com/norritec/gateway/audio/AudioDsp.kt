/*
 * Turns a filter kind, frequency, sample rate, Q and gain into the five coefficients that
 * BiquadFilter runs. The shared terms are computed once, then the when branch picks the numerator
 * and denominator formulas for that kind, and any other string throws IllegalArgumentException.
 */
package com.norritec.gateway.audio

/**
 * Desain filter biquad (lowpass/highpass/peak/lowshelf/highshelf).
 * Koefisien dinormalisasi terhadap a0.
 */
fun designBiquad(kind: String, freq: Double, fs: Double, q: Double = 0.707, gainDb: Double = 0.0): BiquadCoeffs {
    // A is the amplitude from gainDb over 40, so +6 dB gives 10^0.15 ≈ 1.41, and lowpass and
    // highpass ignore it.
    val A = Math.pow(10.0, gainDb / 40.0)
    // For example, 1000 Hz at fs 8000 gives 2π/8 ≈ 0.785 rad, so cosw0 ≈ 0.707.
    val w0 = 2 * Math.PI * freq / fs
    val cosw0 = Math.cos(w0)
    val sinw0 = Math.sin(w0)
    // Alpha grows as q shrinks, which widens the band around w0.
    val alpha = sinw0 / (2 * q)
    return when (kind) {
        "lowpass" -> {
            val b0 = (1 - cosw0) / 2
            val b1 = 1 - cosw0
            val b2 = (1 - cosw0) / 2
            val a0 = 1 + alpha
            val a1 = -2 * cosw0
            val a2 = 1 - alpha
            BiquadCoeffs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }
        "highpass" -> {
            val b0 = (1 + cosw0) / 2
            val b1 = -(1 + cosw0)
            val b2 = (1 + cosw0) / 2
            val a0 = 1 + alpha
            val a1 = -2 * cosw0
            val a2 = 1 - alpha
            BiquadCoeffs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }
        "peak" -> {
            val b0 = 1 + alpha * A
            val b1 = -2 * cosw0
            val b2 = 1 - alpha * A
            val a0 = 1 + alpha / A
            val a1 = -2 * cosw0
            val a2 = 1 - alpha / A
            BiquadCoeffs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }
        "lowshelf" -> {
            val sqA = Math.sqrt(A)
            val b0 = A * ((A + 1) - (A - 1) * cosw0 + 2 * sqA * alpha)
            val b1 = 2 * A * ((A - 1) - (A + 1) * cosw0)
            val b2 = A * ((A + 1) - (A - 1) * cosw0 - 2 * sqA * alpha)
            // At gainDb 0, A is 1, so the (A - 1) terms vanish and b0..b2 equal a0..a2, which
            // gives unity pass-through.
            val a0 = (A + 1) + (A - 1) * cosw0 + 2 * sqA * alpha
            val a1 = -2 * ((A - 1) + (A + 1) * cosw0)
            val a2 = (A + 1) + (A - 1) * cosw0 - 2 * sqA * alpha
            BiquadCoeffs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }
        "highshelf" -> {
            val sqA = Math.sqrt(A)
            val b0 = A * ((A + 1) + (A - 1) * cosw0 + 2 * sqA * alpha)
            val b1 = -2 * A * ((A - 1) + (A + 1) * cosw0)
            val b2 = A * ((A + 1) + (A - 1) * cosw0 - 2 * sqA * alpha)
            val a0 = (A + 1) - (A - 1) * cosw0 + 2 * sqA * alpha
            val a1 = 2 * ((A - 1) - (A + 1) * cosw0)
            val a2 = (A + 1) - (A - 1) * cosw0 - 2 * sqA * alpha
            BiquadCoeffs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }
        else -> throw IllegalArgumentException("kind tidak dikenal: $kind")
    }
}
