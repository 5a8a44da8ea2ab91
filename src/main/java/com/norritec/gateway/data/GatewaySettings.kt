/*
 * Holds the gateway's configuration in a private SharedPreferences file, reading every value on
 * demand through typed helpers and writing only when the new value differs from the stored one.
 * Each real write bumps version and synchronously runs every registered listener on the caller's
 * thread. init must run before any property is touched, because p is lateinit and any earlier
 * access throws. Enum settings are stored by constant name and fall back to a fixed default when
 * that name no longer parses. Numeric settings are clamped both when read and when written.
 */
package com.norritec.gateway.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Pengaturan gateway. State di SharedPreferences; UI bisa mendaftar listener
 * ([addListener]/[removeListener]) yang dipanggil tiap ada perubahan.
 * Device audio disimpan sbg ID + NAMA.
 */
object GatewaySettings {

    /**
     * Name of the preferences file that backs every setting below.
     */
    private const val PREFS = "gateway_settings"

    /** Sumber keying TX. */
    enum class Trigger { COS_PIN, CM108, VOX }
    /** Keying PTT radio (output, saat TX). */
    enum class PttOut { COM_RTS, COM_DTR, CM108, NONE }
    /** Pin sinyal squelch/COS. */
    enum class CosPin { CTS, DSR, CD }

    /**
     * Set once by init; every getter and setter depends on it.
     */
    private lateinit var p: SharedPreferences
    fun init(context: Context) {
        // Later calls are ignored, so the application context from the first call stays in use.
        if (::p.isInitialized) return
        p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    // Pendengar perubahan untuk UI. [version] naik pada tiap perubahan.
    @Volatile var version = 0
        /**
         * Changes only inside changed, so a reader can compare two readings to tell whether any
         * setting was written in between.
         */
        private set
    /**
     * Guarded by synchronizing on the list itself.
     */
    private val listeners = mutableListOf<() -> Unit>()
    /**
     * Duplicates are allowed: a listener added twice runs twice per change, and one remove drops
     * only one occurrence.
     */
    fun addListener(l: () -> Unit) = synchronized(listeners) { listeners.add(l) }
    fun removeListener(l: () -> Unit) = synchronized(listeners) { listeners.remove(l) }

    private fun changed() {
        version++
        // Salinan dulu: listener bisa menambah/menghapus diri selama iterasi
        // tanpa ConcurrentModification.
        val ls = synchronized(listeners) { listeners.toList() }
        // A throwing listener is swallowed so the listeners after it still run.
        for (l in ls) { try { l() } catch (_: Exception) {} }
    }
    private fun int(k: String, d: Int) = p.getInt(k, d)
    /**
     * Int.MIN_VALUE acts as the absent marker, so the first write of any other value, such as 0,
     * is stored and notifies.
     */
    private fun setInt(k: String, v: Int) { if (p.getInt(k, Int.MIN_VALUE) != v) { p.edit().putInt(k, v).apply(); changed() } }
    private fun str(k: String, d: String) = p.getString(k, d) ?: d
    /**
     * An absent key reads as null, which differs from any v, so the first write always stores.
     */
    private fun setStr(k: String, v: String) { if (p.getString(k, null) != v) { p.edit().putString(k, v).apply(); changed() } }
    private fun bool(k: String, d: Boolean) = p.getBoolean(k, d)
    /**
     * Writes when the key is missing or holds the opposite value; an unchanged value neither
     * writes nor notifies.
     */
    private fun setBool(k: String, v: Boolean) { if (!p.contains(k) || p.getBoolean(k, !v) != v) { p.edit().putBoolean(k, v).apply(); changed() } }

    // Channel terakhir.
    var lastChannel: Int get() = int("last_channel", 0); set(v) = setInt("last_channel", v)
    var connectEnabled: Boolean get() = bool("connect_enabled", true)
        set(v) = setBool("connect_enabled", v)

    var simplex: Boolean get() = bool("simplex", true)
        set(v) = setBool("simplex", v)
    /**
     * If the stored text is not a Trigger name, valueOf throws and COS_PIN is returned; nothing is
     * written back.
     */
    var trigger: Trigger get() = try { Trigger.valueOf(str("trigger", Trigger.COS_PIN.name)) } catch (_: Throwable) { Trigger.COS_PIN }
        set(v) = setStr("trigger", v.name)
    /**
     * Falls back to COM_RTS in the same way when the stored name does not parse.
     */
    var pttOut: PttOut get() = try { PttOut.valueOf(str("ptt_out", PttOut.COM_RTS.name)) } catch (_: Throwable) { PttOut.COM_RTS }
        set(v) = setStr("ptt_out", v.name)
    /**
     * Falls back to CTS when the stored name does not parse.
     */
    var cosPin: CosPin get() = try { CosPin.valueOf(str("cos_pin", CosPin.CTS.name)) } catch (_: Throwable) { CosPin.CTS }
        set(v) = setStr("cos_pin", v.name)
    /** Polaritas sinyal COS (true = ACTIVE HIGH). */
    var cosActiveHigh: Boolean get() = bool("cos_high", true)
        set(v) = setBool("cos_high", v)

    // Device USB-serial.
    var serialDevice: String get() = str("serial_dev", "")
        set(v) = setStr("serial_dev", v)

    // GPIO HID CM108 untuk PTT (1..8; default 3). `cm108_cos_bit` = bit HID IN
    // untuk sinyal COS/squelch radio (0..3; default 1).
    var cm108PttGpio: Int
        get() = int("cm108_ptt_gpio", 3).coerceIn(1, 8)
        set(v) = setInt("cm108_ptt_gpio", v.coerceIn(1, 8))
    /**
     * A stored 7 reads as 3. The setter clamps before comparing, so setting 9 when 3 is stored
     * changes nothing.
     */
    var cm108CosBit: Int get() = int("cm108_cos_bit", 1).coerceIn(0, 3)
        set(v) = setInt("cm108_cos_bit", v.coerceIn(0, 3))

    // VOX (auto-key TX).
    var voxSensitivity: Int get() = int("vox_sens", 55).coerceIn(1, 100)
        set(v) = setInt("vox_sens", v.coerceIn(1, 100))
    /** Lama (ms) hang VOX sebelum TX berhenti. Rentang 200..3000. */
    var voxHangMs: Int get() = int("vox_hang", 800).coerceIn(200, 3000)
        set(v) = setInt("vox_hang", v.coerceIn(200, 3000))
    /**
     * Setting 10 stores 30, and setting 900 stores 600. With 600 already stored, setting 900
     * neither writes nor notifies.
     */
    var totSeconds: Int get() = int("tot_sec", 180).coerceIn(30, 600)
        set(v) = setInt("tot_sec", v.coerceIn(30, 600))
    /** Tail PTT (ms), 0..2000. Default 300 ms. */
    var pttTailMs: Int get() = int("ptt_tail", 300).coerceIn(0, 2000)
        set(v) = setInt("ptt_tail", v.coerceIn(0, 2000))

    // Audio — simpan id+nama device.
    var inputDeviceId: Int get() = int("in_dev", 0); set(v) = setInt("in_dev", v)
    /**
     * Kept next to inputDeviceId; the two keys are written independently, so each setter notifies
     * on its own.
     */
    var inputDeviceName: String get() = str("in_dev_name", ""); set(v) = setStr("in_dev_name", v)
    var outputDeviceId: Int get() = int("out_dev", 0); set(v) = setInt("out_dev", v)
    var outputDeviceName: String get() = str("out_dev_name", ""); set(v) = setStr("out_dev_name", v)
    /**
     * Clamped to 0..200 on read and write, with a default of 100; outputGain below follows the
     * same rule.
     */
    var inputGain: Int get() = int("in_gain", 100).coerceIn(0, 200); set(v) = setInt("in_gain", v.coerceIn(0, 200))
    var outputGain: Int get() = int("out_gain", 100).coerceIn(0, 200); set(v) = setInt("out_gain", v.coerceIn(0, 200))
    /**
     * Clamped to 0..100, with a default of 100.
     */
    var noiseReduce: Int get() = int("nr", 100).coerceIn(0, 100); set(v) = setInt("nr", v.coerceIn(0, 100))
    /** Slider EQ -12..12 per band: tx_bass, tx_mid, tx_treble, rx_bass, rx_mid, rx_treble. */
    val EQ_KEYS = listOf("tx_bass", "tx_mid", "tx_treble", "rx_bass", "rx_mid", "rx_treble")
    const val EQ_RANGE = 12
    /**
     * The key gets an "eq_" prefix, so eq("tx_bass") reads "eq_tx_bass". Any string is accepted,
     * not only those in EQ_KEYS.
     */
    fun eq(key: String): Int = int("eq_$key", 0).coerceIn(-EQ_RANGE, EQ_RANGE)
    fun setEq(key: String, v: Int) = setInt("eq_$key", v.coerceIn(-EQ_RANGE, EQ_RANGE))
    /**
     * All six bands are zeroed in one edit, and changed runs exactly once, even when every band
     * was already zero.
     */
    fun resetEq() { p.edit().run { EQ_KEYS.forEach { putInt("eq_$it", 0) }; apply() }; changed() }

    /**
     * Defaults to true until it is first written, as showPhotos below does.
     */
    var autoStart: Boolean get() = bool("autostart", true); set(v) = setBool("autostart", v)

    var showPhotos: Boolean get() = bool("photos", true); set(v) = setBool("photos", v)
}
