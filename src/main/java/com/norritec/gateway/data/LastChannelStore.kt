/*
 * Keeps the last chosen channel and its on/off state in an in-memory cache and mirrors it to a
 * JSON file in filesDir. remember and setOn build a Saved snapshot. save swaps it into the cache
 * under lock and queues writeLatest on a single daemon thread, which writes whatever snapshot is
 * current when it runs. load reads the file lazily, only once, and afterwards returns the cache.
 * init has to come before the first load: otherwise readFile returns null, loaded is already true,
 * and the file is never read.
 */
package com.norritec.gateway.data

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Persist channel terakhir + state transmit (on/off):
 *  1. Index channel ke `GatewaySettings.lastChannel`.
 *  2. File `last_channel.json` di filesDir — `{name, index, on}`, ditulis
 *     async di IO thread tiap channel/state berubah, dibaca saat [load] pertama.
 */
object LastChannelStore {

    /**
     * Log tag for write and read failures.
     */
    private const val TAG = "NORRITEC-LastChannel"

    private const val FILE = "last_channel.json"

    /** Snapshot terakhir: nama channel + index + state on/off. */
    data class Saved(val name: String, val index: Int, val on: Boolean)

    /**
     * A single thread keeps file writes in order, and as a daemon thread it never keeps the
     * process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "last-channel").apply { isDaemon = true }
    }
    /**
     * Guards dir, current and loaded.
     */
    private val lock = Any()

    private var dir: File? = null

    /** Cache untuk `load()` — diisi sekali dari file, lalu dijaga konsisten. */
    private var current: Saved? = null
    /**
     * Set before reading, so a missing or unreadable file is never retried.
     */
    private var loaded = false

    /** Mulai store. Aman dipanggil berulang. */
    fun init(context: Context) {
        synchronized(lock) {
            if (dir == null) dir = context.applicationContext.filesDir
        }
    }

    /** Baca channel terakhir. Sinkron + dicache. */
    fun load(): Saved? = synchronized(lock) {
        if (!loaded) {
            loaded = true
            // If save already set current before the first load, that newer value wins and the
            // file is skipped.
            if (current == null) current = readFile()
        }
        current
    }

    /** Cari index live ([ChannelRepository.channels]) by nama. Null = tidak ditemukan. */
    fun indexOf(s: Saved): Int? {
        // The first channel with a matching name wins, and the stored index is ignored, so a
        // reordered list still resolves by name.
        ChannelRepository.channels.forEachIndexed { i, ch -> if (ch.name == s.name) return i }
        return null
    }

    /**
     * Simpan channel terakhir yang dipilih user. Channel PARROT tidak disimpan;
     * hanya state on/off yang diperbarui.
     */
    fun remember(index: Int, on: Boolean) {
        // An out-of-range index is ignored without saving anything.
        val ch = ChannelRepository.channels.getOrNull(index) ?: return
        if (ch.isParrot) {
            setOn(on)
            return
        }
        GatewaySettings.lastChannel = index
        save(Saved(ch.name, index, on))
    }

    /** Update state on/off saja. */
    fun setOn(on: Boolean) {
        // If the saved name is found at index 4, idx is 4. If the name is gone, or nothing was
        // loaded, the index from GatewaySettings.lastChannel is used.
        val idx = load()?.let { indexOf(it) } ?: GatewaySettings.lastChannel
        val ch = ChannelRepository.channels.getOrNull(idx) ?: return
        if (ch.isParrot) return
        save(Saved(ch.name, idx, on))
    }

    private fun save(s: Saved) {
        synchronized(lock) {
            loaded = true
            // Data-class equality lets an identical snapshot skip queuing a write.
            if (current == s) return
            current = s
        }
        io.execute { writeLatest() }
    }

    // Tulis ke file sementara, fsync, lalu rename agar penggantian atomik.
    private fun writeLatest() {
        // The snapshot is taken under lock, and the file I/O then runs outside it.
        val (d, s) = synchronized(lock) { dir to current }
        if (d == null || s == null) return
        val tmp = File(d, "$FILE.tmp")
        val dst = File(d, FILE)
        try {
            val txt = JSONObject()
                .put("name", s.name)
                .put("index", s.index)
                .put("on", s.on)
                .toString()
            tmp.outputStream().use {
                it.write(txt.toByteArray(Charsets.UTF_8))
                it.flush()
                // The bytes are forced to storage before the rename, so the final file never names
                // partly written data.
                it.fd.sync()
            }
            if (!tmp.renameTo(dst)) throw IOException("rename $tmp gagal")
            // Makes the rename itself durable; failures here are ignored.
            fsyncDir(d)
        } catch (e: Exception) {
            Log.w(TAG, "channel terakhir gagal disimpan: ${e.message}")
        }
    }

    private fun fsyncDir(d: File) {
        try {
            val fd = Os.open(d.path, OsConstants.O_RDONLY, 0)
            try { Os.fsync(fd) } finally { Os.close(fd) }
        } catch (_: Exception) {}
    }

    private fun readFile(): Saved? {
        val d = dir ?: return null
        return try {
            val f = File(d, FILE)
            // A missing file yields null without logging.
            if (!f.isFile) return null
            val o = JSONObject(f.readText(Charsets.UTF_8))
            // optString gives an empty string for a missing name, and a blank name yields null.
            val name = o.optString("name").takeIf { it.isNotBlank() } ?: return null
            // A missing index reads as 0, and a missing on flag reads as true.
            Saved(name, o.optInt("index", 0), o.optBoolean("on", true))
        } catch (e: Exception) {
            Log.w(TAG, "file channel terakhir tidak terbaca: ${e.message}")
            null
        }
    }
}
