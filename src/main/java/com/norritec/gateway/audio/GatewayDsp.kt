/*
 * Provides per-sample helpers for the 8 kHz int16 audio path: a biquad cascade runner, a soft
 * clipper, a gain stage and a linear peak meter. runChain and applyGain both finish through
 * softClip, so every processed sample stays within int16 range.
 */
package com.norritec.gateway.audio

import kotlin.math.abs
import kotlin.math.tanh

private const val FS = 8000.0

/** Cascade biquad per sampel → gain → softClip ke int16. `gain` default 1.0. */
internal fun runChain(s: ShortArray, chain: Array<BiquadFilter>, gain: Double = 1.0) {
    for (i in s.indices) {
        var x = s[i].toDouble()
        for (f in chain) x = f.processSample(x)
        s[i] = softClip(x * gain)
    }
}

/** Soft-clipper dengan hard ceiling:
 *  1) Di bawah ±26000, `x` pass-through tanpa distorsi.
 *  2) Di atas threshold di-tanh-knee ke peak absolut, sehingga hasil akhir
 *     tidak pernah melebihi ±32767. */
fun softClip(x: Double): Short {
    val threshold = 26000.0
    val peak      = 32767.0              // hard ceiling -32768 .. 32767
    val a = abs(x)
    // Below the threshold the value is only truncated toward zero and clamped.
    if (a <= threshold) return x.toInt().coerceIn(-32768, 32767).toShort()
    val sign = if (x < 0) -1.0 else 1.0
    val rolloff = peak - threshold       // 6767: region transisi tanh
    // For x = 30000, (30000−26000)/6767 ≈ 0.591, tanh ≈ 0.531, so y ≈ 26000 + 3590 ≈ 29590.
    val y = threshold + rolloff * tanh((a - threshold) / rolloff)
    return (sign * y).toInt().coerceIn(-32768, 32767).toShort()
}

/** Gain + soft-clip in-place; gain 1.0 dilewati. */
fun applyGain(s: ShortArray, gain: Double) {
    // Exact 1.0 returns without touching samples, so unity gain never clips.
    if (gain == 1.0) return
    for (i in s.indices) s[i] = softClip(s[i] * gain)
}

/** Peak level (0..100), linear. */
fun peakLevel(s: ShortArray): Int {
    var p = 0
    for (v in s) { val a = abs(v.toInt()); if (a > p) p = a }
    // Peak 16384 gives 50; −32768 gives 100.
    return (p * 100 / 32767).coerceIn(0, 100)
}
