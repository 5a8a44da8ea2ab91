/*
 * Attenuates 16-bit audio frames in place, using how far each frame's mean absolute level rises
 * above a tracked noise floor, much like a soft noise gate. The floor, gain, hold counter and
 * level window persist between process calls, so one instance serves one stream in frame order.
 */
package com.norritec.gateway.audio

import android.os.SystemClock

class RadioNoiseReducer(strength: Int = 100) {
    @Volatile var strength: Int = strength

    private val WINDOW = 100
    private val MIN_FRAMES = 25
    private val GAP_RESET_MS = 300L
    private val HOLD_FRAMES = 6
    private val ABS_SILENCE = 30.0

    private var noiseFloor = 120.0
    private var gain = 1.0
    private val levels = DoubleArray(WINDOW)
    private var pos = 0
    private var count = 0
    private var hold = 0
    private var lastTs = 0L

    fun process(s: ShortArray) {
        val n = s.size
        val st = strength.coerceIn(0, 100)
        if (n == 0 || st <= 0) return

        // A gap between frames starts a new transmission: restart level tracking.
        val now = SystemClock.elapsedRealtime()
        if (now - lastTs > GAP_RESET_MS) {
            count = 0; pos = 0; hold = HOLD_FRAMES; gain = 1.0
        }
        lastTs = now

        var sum = 0.0
        for (v in s) sum += kotlin.math.abs(v.toInt()).toDouble()
        val level = sum / n

        // Frames below ABS_SILENCE never feed the floor estimate, but they are still gated below.
        if (level >= ABS_SILENCE) {
            levels[pos] = level; pos = (pos + 1) % WINDOW
            if (count < WINDOW) count++
            if (level < noiseFloor) {
                noiseFloor += (level - noiseFloor) * 0.2
            } else if (count >= MIN_FRAMES) {
                var mn = Double.MAX_VALUE
                // Slots 0 until count are always filled, because pos and count restart together.
                for (k in 0 until count) if (levels[k] < mn) mn = levels[k]
                // The floor may rise at most 5% per frame, even when the window minimum is higher.
                noiseFloor = minOf(mn, noiseFloor * 1.05)
            }
        }

        val lo = maxOf(noiseFloor * 1.5, 60.0)
        val hi = maxOf(noiseFloor * 2.5, 100.0)
        val x = when {
            level >= hi -> 1.0
            level <= lo -> 0.0
            else -> (level - lo) / (hi - lo)
        }

        // Example: strength 50 gives floorGain 0.25, and with floor 120 (lo 180, hi 300) a level
        // of 240 gives x 0.5 and target 0.625.
        val floorGain = (1.0 - st / 100.0).let { it * it }
        val target = floorGain + (1.0 - floorGain) * x

        // Gain rises at once, but falls only after the hold period and then gradually.
        val prev = gain
        val new = if (target >= gain) {
            if (x >= 1.0) hold = HOLD_FRAMES
            target
        } else {
            if (hold > 0) {
                hold--
                gain
            } else {
                // Each frame cuts gain to no less than 60% of its previous value.
                val nv = maxOf(target, gain * 0.6)
                // The gain snaps to target once it is within 0.02, so it never creeps toward it
                // forever.
                if (nv - target < 0.02) target else nv
            }
        }
        gain = new

        // At unity gain the samples stay untouched.
        if (prev >= 0.999 && new >= 0.999) return
        if (prev <= 0.0 && new <= 0.0) { s.fill(0); return }

        // Ramp linearly from the previous gain to the new one across the frame.
        val step = (new - prev) / n
        var g = prev
        for (i in 0 until n) {
            g += step
            s[i] = (s[i] * g).toInt().toShort()
        }
    }
}
