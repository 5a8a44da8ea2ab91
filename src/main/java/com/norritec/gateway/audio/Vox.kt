/*
 * Voice-operated switch: update turns active on when a level reaches threshold, and off only after
 * hangMs passes without one.
 */
package com.norritec.gateway.audio

class Vox {
    @Volatile var sensitivity: Int = 55
    @Volatile var hangMs: Int = 800
    @Volatile var active: Boolean = false
        private set

    private var lastAbove = 0L

    /**
     * Higher sensitivity lowers the threshold, for example 55 gives 45, with a floor of 2.
     */
    val threshold: Int get() = maxOf(2, 100 - sensitivity)

    fun update(level: Int, now: Long): Boolean {
        if (level >= threshold) { lastAbove = now; active = true }
        else if (active && now - lastAbove >= hangMs) active = false
        return active
    }

    fun reset() { active = false; lastAbove = 0L }
}
