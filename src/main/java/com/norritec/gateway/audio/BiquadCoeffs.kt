/*
 * Holds five biquad coefficients already divided by a0, so a0 is implicitly 1.
 */
package com.norritec.gateway.audio

data class BiquadCoeffs(val b0: Double, val b1: Double, val b2: Double, val a1: Double, val a2: Double)
