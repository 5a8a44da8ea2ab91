/*
 * Holds gateway status shared between the service and the UI, as volatile fields on one object
 * plus a newest-first history of heard callers capped at 50. Writers update fields and call
 * notifyChanged, which posts one task to the main thread to run every registered listener; a
 * listener that throws is skipped so the rest still run.
 */
package com.norritec.gateway.service

import android.os.Handler
import android.os.Looper

/**
 * Status gateway yang dipakai bersama antara service dan UI.
 */
object GatewayState {

    enum class Link { OFF, CONNECTING, REGISTERED, REJECTED, NO_REPLY, ERROR }

    /** Info caller yang sedang aktif, null kalau tidak ada */
    data class Caller(
        val norriTec: Int,
        val callsign: String,
        val name: String,
        val location: String,
        val country: String,
        val tg: Int,
        val since: Long,
    )

    // ---- status koneksi ke jaringan ----
    @Volatile var running = false
    @Volatile var link = Link.OFF
    @Volatile var linkText = "Tidak tersambung"
    @Volatile var loggedCallsign = ""
    @Volatile var channelIndex = 0
    @Volatile var totLocked = false
    @Volatile var txToNet = false
    @Volatile var rfActive = false

    // ---- status hardware ----
    @Volatile var hwOk = false
    @Volatile var hwText = ""
    @Volatile var audioText = ""
    @Volatile var inLevel = 0
    @Volatile var outLevel = 0
    @Volatile var radioKeyed = false

    @Volatile var lastError: String = ""

    @Volatile var caller: Caller? = null

    // ---- histori caller (terakhir dulu), maksimal 50 entri ----
    private val heardList = ArrayList<Heard>()
    data class Heard(
        val callsign: String,
        val name: String,
        val norriTec: Int,
        val tg: Int,
        val at: Long,
        val fromRadio: Boolean,
    )
    fun heard(): List<Heard> = synchronized(heardList) { heardList.toList() }
    fun addHeard(h: Heard) {
        synchronized(heardList) {
            // hapus entri lama dengan callsign dan arah yang sama
            val existing = heardList.indexOfFirst { it.callsign == h.callsign && it.fromRadio == h.fromRadio }
            if (existing >= 0) heardList.removeAt(existing)
            heardList.add(0, h)
            // Drops the oldest entries from the tail so at most 50 remain.
            while (heardList.size > 50) heardList.removeAt(heardList.size - 1)
        }
        notifyChanged()
    }

    // listener perubahan status, dipanggil di main thread
    private val listeners = LinkedHashSet<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun addListener(l: () -> Unit) { synchronized(listeners) { listeners.add(l) } }
    fun removeListener(l: () -> Unit) { synchronized(listeners) { listeners.remove(l) } }

    fun notifyChanged() {
        // The listener set is copied under the lock, so a listener can add or remove listeners
        // while being called without breaking the iteration.
        main.post { synchronized(listeners) { listeners.toList() } .forEach { try { it() } catch (_: Exception) { } } }
    }
}
