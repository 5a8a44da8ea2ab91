/*
 * Fixed 300 Hz to 3 kHz bandpass for 8 kHz int16 frames: a fourth-order high-pass followed by a
 * fourth-order low-pass, run in place through runChain at unity gain with soft-clipping.
 */
package com.norritec.gateway.audio

/**
 * Filter passband suara ala walkie-talkie: HPF 300 Hz + LPF 3 kHz, masing-masing 2 biquad cascade.
 *
 * Filter menyimpan state; jangan dipakai bersamaan dari beberapa thread.
 */
class RadioBand {
    private val chain = arrayOf(
        BiquadFilter(designBiquad("highpass", 300.0, 8000.0, 0.5412)),  // Q Butterworth orde-4
        BiquadFilter(designBiquad("highpass", 300.0, 8000.0, 1.3066)),
        BiquadFilter(designBiquad("lowpass", 3000.0, 8000.0, 0.5412)),
        BiquadFilter(designBiquad("lowpass", 3000.0, 8000.0, 1.3066)))

    /**
     * Filters s in place; filter state carries across calls, so successive frames must belong to
     * one continuous stream.
     */
    fun process(s: ShortArray) = runChain(s, chain)
}
