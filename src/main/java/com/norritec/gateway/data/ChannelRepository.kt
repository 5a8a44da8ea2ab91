/*
 * Holds the in-memory channel list and user profiles, loading them from a private
 * SharedPreferences file in init and writing each change back as a JSON array string. init must
 * run once before any method that persists, because those methods reach storage through the
 * application context that init stores. On load, a rise in the app's version code triggers a
 * migration. The migration rebuilds the list from DEFAULT_CHANNELS, carries each old entry's
 * profile choice across by name, keeps custom entries and remaps the remembered last channel.
 * Channels refer to profiles by list position, so deleteProfile shifts those positions, and
 * accessError gates channels by callsign prefix.
 */
package com.norritec.gateway.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sumber tunggal data channel + profile user (penyimpanan: SharedPreferences).
 *
 * Grup channel default:
 *  - NASIONAL       (norritec.org)
 *  - SIDGAB         (per provinsi, tersebar di beberapa server)
 *  - BPBD / RAPIDA / RAPI WILAYAH
 *  - YBLand + Area-0..Area-9 + Worldwide/JOTA/Freestar
 *      (AMATIR only — YB/YC/YD/YE/YF/YG/YH lewat, cek di [accessError])
 *  + PARROT
 *
 * Profile: user punya [profiles] (max [MAX_PROFILES]). Tiap channel pilih
 * salah satu via profileIndex. Default user "pc00ca"/PC00CA/2000000.
 *
 * Migrasi: kalau user lama ganti versi (deteksi via [versionCode]),
 * [RENAMES_V101] dipakai buat ganti nama slot DEFAULT di akunnya + tambahkan
 * slot default baru yang belum ada. Slot custom (non-default) dibiarkan.
 */
object ChannelRepository {

    // ---- Server NET ---------------------------------------------------
    const val SRV_NORRITEC   = "norritec.org"
    const val SRV_K2PI    = "k2pi.org"
    const val SRV_GLOBAL  = "k2pi-global.online"
    const val SRV_JABAR   = "dki-dmr.web.id"
    const val SRV_JATENG  = "sr1.dmrjateng.my.id"
    const val SRV_JATIM   = "jatim-dmr.my.id"
    const val SRV_RIAU    = "103.27.206.244"

    /**
     * Upper bound checked by addProfile; a call that would exceed it returns false and stores
     * nothing.
     */
    const val MAX_PROFILES = 10

    // ---- Default profile -----------------------------------------------
    private val DEFAULT_USER_PROFILE = UserProfile(
        callsign = "PC00CA",
        password = "pc00ca",
        norriTec    = 2000000
    )

    // ---- Default channel list -------------------------------------------
    val DEFAULT_CHANNELS: List<ChannelProfile> = listOf(
        // -- NASIONAL --------------------------------------------------
        ChannelProfile("K2PI Nasional",   SRV_NORRITEC, 55555,  555,    isDefault = true),
        ChannelProfile("RAPI NASIONAL",   SRV_NORRITEC, 55200,  200,    isDefault = true),
        ChannelProfile("SIDGAB Nasional", SRV_NORRITEC, 55999,  999,    isDefault = true),

        // -- SIDGAB ----------------------------------------------------
        ChannelProfile("SIDGAB Aceh",         SRV_K2PI, 51911, 9911, isDefault = true),
        ChannelProfile("SIDGAB SUMUT",        SRV_K2PI, 51912, 9912, isDefault = true),
        ChannelProfile("SIDGAB SUMBAR",       SRV_K2PI, 51913, 9913, isDefault = true),
        ChannelProfile("SIDGAB Riau",         SRV_RIAU, 51914, 9914, isDefault = true),
        ChannelProfile("SIDGAB Pelalawan",    SRV_RIAU, 51905, 991405, isDefault = true),
        ChannelProfile("SIDGAB Jambi",        SRV_K2PI, 51915, 9915, isDefault = true),
        ChannelProfile("SIDGAB DKI Jakarta",  SRV_K2PI, 51931, 9931, isDefault = true),
        ChannelProfile("SIDGAB Jawa Barat",   SRV_JABAR, 51932, 9932, isDefault = true),
        ChannelProfile("SIDGAB Jawa Tengah",  SRV_JATENG, 51933, 9933, isDefault = true),
        ChannelProfile("SIDGAB Jawa Timur",   SRV_JATIM, 51935, 9935, isDefault = true),
        ChannelProfile("SIDGAB Bali",         SRV_K2PI, 51951, 9951, isDefault = true),

        // -- BPBD / RAPIDA / RAPI WILAYAH ------------------------------
        ChannelProfile("BPBD Pelalawan",   SRV_RIAU, 51105, 101405, isDefault = true),
        ChannelProfile("RAPIDA Riau",       SRV_RIAU, 51214, 214,    isDefault = true),
        ChannelProfile("RAPI DKI Jakarta",  SRV_JABAR, 51231, 231,    isDefault = true),
        ChannelProfile("RAPIDA Jawa Barat", SRV_JABAR, 51232, 232,    isDefault = true),
        ChannelProfile("RAPIDA Jawa Tengah",SRV_JATENG, 51233, 233,    isDefault = true),
        ChannelProfile("RAPIWIL Kota Tegal",SRV_JATENG, 51276, 23376,  isDefault = true),
        ChannelProfile("RAPIDA Jawa Timur",  SRV_JATIM,  51235, 235,    isDefault = true),

        // -- YBLAND + AMATEUR ONLY GLOBAL ------------------------------
        ChannelProfile("YBLand Indonesia", SRV_GLOBAL, 51500, 500,
            amateurOnly = true, isDefault = true),
        ChannelProfile("Area-0",    SRV_JABAR,  51531, 531,    amateurOnly = true, isDefault = true),
        ChannelProfile("Area-1",   SRV_JABAR,  51532, 532,    amateurOnly = true, isDefault = true),
        ChannelProfile("Area-2",   SRV_JATENG, 51533, 533,    amateurOnly = true, isDefault = true),
        ChannelProfile("YB Semarang",          SRV_JATENG, 51574, 53374, amateurOnly = true, isDefault = true),
        ChannelProfile("Area-3 East Java",     SRV_JATIM,  51535, 535,    amateurOnly = true, isDefault = true),
        ChannelProfile("Area-4",     SRV_JATIM,  51515, 515,    amateurOnly = true, isDefault = true),
        ChannelProfile("Area-5",   SRV_RIAU,   51514, 514,    amateurOnly = true, isDefault = true),
        ChannelProfile("Area-6",    SRV_RIAU,   51512, 512,    amateurOnly = true, isDefault = true),
        ChannelProfile("Area-7",       SRV_GLOBAL, 51563, 563,    amateurOnly = true, isDefault = true),
        ChannelProfile("Area-8",     SRV_GLOBAL, 51571, 571,    amateurOnly = true, isDefault = true),
        ChannelProfile("Area-9",     SRV_GLOBAL, 51551, 551,    amateurOnly = true, isDefault = true),
        ChannelProfile("Worldwide",             SRV_GLOBAL, 51091, 91,     amateurOnly = true, isDefault = true),
        ChannelProfile("JOTA",               SRV_GLOBAL, 51907, 907,    amateurOnly = true, isDefault = true),
        ChannelProfile("Freestar",          SRV_JATENG, 51234, 23426,  amateurOnly = true, isDefault = true),

        // -- PARROT ----------------------------------------------------
        ChannelProfile("PARROT",       SRV_JATIM,     51990,  51990, isDefault = true)
    )

    /**
     * Prefix callsign amatir yang diterima oleh [accessError] untuk
     * channel yang butuh callsign amatir.
     */
    private val AMATEUR_PREFIXES = listOf("YB", "YC", "YD", "YE", "YF", "YG", "YH")

    /**
     * Everything lives in one private preferences file: the channel array, the profile array, the
     * active profile position, and the version code seen on the last init, which is compared with
     * the current one to decide whether to migrate.
     */
    private const val PREFS = "gateway_channels"
    private const val KEY_CHANNELS = "channels_json"
    private const val KEY_PROFILES = "profiles_json"
    private const val KEY_ACTIVE_PROFILE = "active_profile"
    private const val KEY_VERSION = "last_version_code"

    // ---- Migrasi rename nama channel v1.0.1 ---------------------------
    private val RENAMES_V101: Map<String, String> = mapOf(
        "K2PI NASIONAL"        to "K2PI Nasional",
        "KRAP NUSANTARA"       to "RAPI NASIONAL",
        "SIDGAB NASIONAL"      to "SIDGAB Nasional",
        "SIDGAB JATIM"         to "SIDGAB Jawa Timur",
        "SIDGAB JATENG"        to "SIDGAB Jawa Tengah",
        "SIDGAB JABAR & BANTEN" to "SIDGAB Jawa Barat",
        "SIDGAB DKI"           to "SIDGAB DKI Jakarta",
        "SIDGAB RIAU"          to "SIDGAB Riau",
        "SIMAK PELALAWAN"      to "SIDGAB Pelalawan",
        "BPBD PELALAWAN"       to "BPBD Pelalawan",
        "KRDA JATIM"           to "RAPIDA Jawa Timur",
        "KRDA JATENG"          to "RAPIDA Jawa Tengah",
        "KRLK TEGAL"           to "RAPIWIL Kota Tegal",
        "KR JABAR"             to "RAPIDA Jawa Barat",
        "KR RIAU"              to "RAPIDA Riau",
        "YBLAND INDONESIA"     to "YBLand Indonesia",
        "OR AREA 1 (51001)"        to "Area-1",
        "OR AREA 2 (51002)"        to "Area-2",
        "OR AREA 3 (51003)"        to "Area-3 East Java",
        "OR AREA 4 (5104)"         to "Area-4",
        "OR AREA 5 (5105)"         to "Area-5",
        "OR AREA 6 (5106)"         to "Area-6",
        "ORLK SEMARANG (510274)"   to "YB Semarang",
        "OR JOTA INDONESIA"        to "JOTA",
        "WORLDWIDE INTER"          to "Worldwide",
        "TGIF-FSTAR INTER"         to "Freestar"
    )

    // ---- State -----------------------------------------------------------
    private val _channels: MutableList<ChannelProfile> = mutableListOf()
    /**
     * Channels store a position into this list rather than a copy of a profile, so reordering or
     * removing entries must also update every channel's profileIndex, as deleteProfile does.
     */
    private val _profiles: MutableList<UserProfile> = mutableListOf()

    /**
     * Returns the backing list itself, so callers see later changes without re-reading; only this
     * object's methods modify it.
     */
    val channels: List<ChannelProfile>
        get() = _channels

    val profiles: List<UserProfile>
        get() = _profiles

    /**
     * Restored by init, clamped to the loaded profiles, and changed afterwards only by
     * setActiveProfile and deleteProfile, which both write it back to storage.
     */
    var activeProfileIndex: Int = 0
        private set

    // ---- Init ------------------------------------------------------------
    private lateinit var app: Context
    /**
     * Guards init so repeated calls keep the first context and do not reload or re-migrate the
     * lists.
     */
    private var initialized = false

    /**
     * Maps a pre-migration default channel name to its current name; names absent from
     * RENAMES_V101 pass through unchanged, so "SIDGAB JATIM" becomes "SIDGAB Jawa Timur" while a
     * custom name stays as it is.
     */
    private fun newName(n: String): String = RENAMES_V101[n] ?: n

    /**
     * Init: load channels & profiles dari prefs. Saat versionCode naik,
     * di-migrate.
     */
    fun init(context: Context) {
        if (initialized) return
        app = context.applicationContext
        initialized = true

        // GatewaySettings is initialized before the migration below reads and rewrites its
        // lastChannel value.
        GatewaySettings.init(app)
        LastChannelStore.init(app)

        val p = prefs()
        val currentVc = versionCode()
        // -1 means no version was stored, as on a fresh install or when the version could never be
        // read; in that case no migration runs.
        val lastVc = p.getLong(KEY_VERSION, -1L)

        // Missing or unparseable stored data comes back as an empty list, which on the
        // non-migrating path below restores DEFAULT_CHANNELS.
        val saved = parseChannels(p.getString(KEY_CHANNELS, null))
        _channels.clear()

        // Migration runs only when both versions are known and the current one is higher; a failed
        // version read gives -1 for currentVc, so the comparison fails and the saved list is
        // loaded unchanged.
        if (lastVc != -1L && currentVc > lastVc) {
            // Old default entries are keyed by their renamed name so they match the current
            // defaults; custom entries keep their own names.
            val oldDefaults = saved.filter { it.isDefault }
                .associateBy { newName(it.name) }
            val oldCustoms = saved.filter { !it.isDefault }
                .associateBy { it.name }
            // With map addition the right side wins, so a custom entry that shares a name with a
            // renamed default supplies the profileIndex for that default slot.
            val oldByName = oldDefaults + oldCustoms
            // The new list holds all current defaults first, each keeping the profileIndex of its
            // matched old entry, then the surviving custom entries; host, port and talkgroup of
            // default slots always come from DEFAULT_CHANNELS.
            _channels.addAll(DEFAULT_CHANNELS.map { d ->
                oldByName[d.name]?.let { d.copy(profileIndex = it.profileIndex) } ?: d
            })
            // Custom entries whose name equals a current default are dropped here, because that
            // default slot already took over their profile choice.
            _channels.addAll(saved.filter { c ->
                !c.isDefault && DEFAULT_CHANNELS.none { d -> d.name == c.name }
            })
            persistChannels()

            try {
                // lastChannel is a position in the old saved list, so it is translated by name
                // into the new list. Example: if saved[5] was the default "SIDGAB JATIM", it is
                // renamed to "SIDGAB Jawa Timur", which sits at position 12 of the rebuilt list,
                // so lastChannel becomes 12.
                val oldIdx = GatewaySettings.lastChannel
                // Nama channel terakhir diambil dari saved[oldIdx]; hanya
                // slot default yang diterjemahkan lewat RENAMES_V101,
                // slot custom dipakai apa adanya.
                val oldName = saved.getOrNull(oldIdx)?.let {
                    if (it.isDefault) newName(it.name) else it.name
                }
                val newIdx = if (oldName != null) {
                    _channels.indexOfFirst { it.name == oldName }
                } else -1
                // Fallback order: the renamed match, else the old position if it still fits the
                // new list, else the first channel; any exception in this block leaves lastChannel
                // as it was.
                GatewaySettings.lastChannel = when {
                    newIdx >= 0 -> newIdx
                    oldIdx in _channels.indices -> oldIdx
                    else -> 0
                }
            } catch (_: Exception) {}
        } else {
            // Without migration, an empty result from a first run or unparseable data restores and
            // stores the defaults; otherwise the saved list is used exactly as stored, custom
            // entries included.
            if (saved.isEmpty()) {
                _channels.addAll(DEFAULT_CHANNELS)
                persistChannels()
            } else {
                _channels.addAll(saved)
            }
        }
        // The version is recorded after loading, so the migration above runs at most once per
        // upgrade; an unreadable version leaves the stored value untouched.
        if (currentVc != -1L) {
            p.edit().putLong(KEY_VERSION, currentVc).apply()
        }

        _profiles.clear()
        val savedProfiles = parseProfiles(p.getString(KEY_PROFILES, null))
        // An empty or unparseable profile array falls back to the single built-in default profile,
        // so at least one profile exists after init.
        if (savedProfiles.isEmpty()) {
            _profiles.add(DEFAULT_USER_PROFILE)
            persistProfiles()
        } else {
            _profiles.addAll(savedProfiles)
        }
        // A stale stored position is clamped into range; for example, 7 with three loaded profiles
        // becomes 2.
        activeProfileIndex = p.getInt(KEY_ACTIVE_PROFILE, 0)
            .coerceIn(0, (_profiles.size - 1).coerceAtLeast(0))
    }

    private fun prefs(): SharedPreferences =
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads longVersionCode on API 28 and later and the deprecated int field below that; any
     * failure yields -1, which init treats as unknown.
     */
    private fun versionCode(): Long {
        return try {
            val pi = app.packageManager.getPackageInfo(app.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (_: Exception) { -1L }
    }

    /** Profile yang dipakai [channel]. */
    fun profileFor(channel: ChannelProfile): UserProfile? =
        _profiles.getOrNull(channel.profileIndex) ?: _profiles.firstOrNull()

    /** Switch active profile. */
    fun setActiveProfile(index: Int) {
        // Out-of-range indices are ignored silently, leaving both the field and storage unchanged.
        if (index !in _profiles.indices) return
        activeProfileIndex = index
        prefs().edit().putInt(KEY_ACTIVE_PROFILE, index).apply()
    }

    /** Tambah profile. False kalau sudah max. */
    fun addProfile(p: UserProfile): Boolean {
        // Rejects the profile once the list holds MAX_PROFILES entries; a new profile takes the
        // next position, so existing channel bindings are unaffected.
        if (_profiles.size >= MAX_PROFILES) return false
        _profiles.add(p)
        persistProfiles()
        return true
    }

    /**
     * Replaces a profile in place, so every channel bound to this position uses the new values
     * from then on; invalid positions are ignored.
     */
    fun updateProfile(index: Int, p: UserProfile) {
        if (index !in _profiles.indices) return
        _profiles[index] = p
        persistProfiles()
    }

    /** Hapus profile. Channel yg pakai-nya di-rebind ke profile 0. */
    fun deleteProfile(index: Int) {
        // The last remaining profile cannot be deleted, which keeps position 0 valid as the rebind
        // target below.
        if (index !in _profiles.indices || _profiles.size <= 1) return
        _profiles.removeAt(index)
        for (i in _channels.indices) {
            val c = _channels[i]
            // Example with profiles 0 to 3 and index 1 removed: channels on 1 move to 0, channels
            // on 3 move to 2, and channels on 0 stay.
            val newPi = when {
                c.profileIndex == index -> 0
                c.profileIndex > index  -> c.profileIndex - 1
                else -> c.profileIndex
            }
            if (newPi != c.profileIndex) _channels[i] = c.copy(profileIndex = newPi)
        }
        // The active position shifts down the same way as channel positions. If it pointed at the
        // deleted entry, it keeps its number and so selects the profile that moved into that slot,
        // or the new last profile when the removed entry was last.
        if (activeProfileIndex > index) activeProfileIndex--
        if (activeProfileIndex >= _profiles.size) activeProfileIndex = _profiles.size - 1
        persistProfiles(); persistChannels()
        prefs().edit().putInt(KEY_ACTIVE_PROFILE, activeProfileIndex).apply()
    }

    /** Set profile untuk channel tertentu. */
    fun setChannelProfile(channelIndex: Int, profileIndex: Int) {
        // Invalid channel or profile positions are ignored, and an unchanged choice returns before
        // writing to storage.
        val c = _channels.getOrNull(channelIndex) ?: return
        if (profileIndex !in _profiles.indices) return
        if (c.profileIndex == profileIndex) return
        _channels[channelIndex] = c.copy(profileIndex = profileIndex)
        persistChannels()
    }

    /** Index parrot di list (-1 bila tdk ada). */
    fun parrotIndex(): Int = _channels.indexOfFirst { it.isParrot }

    /**
     * Cek apakah callsign user punya akses ke [channel].
     * @return null kalau OK, atau string error user-facing kalau DITOLAK.
     */
    fun accessError(channel: ChannelProfile, callsign: String): String? {
        // Normalizing first means input such as " yd1abc " is checked as "YD1ABC" and passes the
        // amateur prefix test.
        val cs = callsign.trim().uppercase()
        if (cs.isEmpty()) return "Akun belum punya callsign."
        // Both rules are checked in order and the first failing one supplies the message, so a
        // channel with both flags needs a callsign that meets both.
        if (channel.isKrChannel) {
            if (!cs.startsWith("JZ") && !cs.startsWith("GW"))
                return "${channel.name} hanya untuk callsign JZ atau gateway GW (RAPI/KRAP)."
        }
        if (channel.requiresAmateurCallsign) {
            if (!AMATEUR_PREFIXES.any { cs.startsWith(it) })
                return "${channel.name} hanya untuk callsign amatir YB/YC/YD/YE/YF/YG/YH."
        }
        // A null result means no rule rejected the callsign.
        return null
    }

    // ---- Persist channels -------------------------------------------------

    private fun persistChannels() {
        // Every change rewrites the whole array under short keys that parseChannels reads back;
        // apply() writes asynchronously, so the in-memory list is the current state even before
        // storage catches up.
        val arr = JSONArray()
        for (c in _channels) {
            arr.put(JSONObject().apply {
                put("name", c.name)
                put("host", c.host)
                put("port", c.port)
                put("tg",   c.talkgroup)
                put("profile",  c.profileIndex)
                put("default", c.isDefault)
                put("amateur", c.amateurOnly)
            })
        }
        prefs().edit().putString(KEY_CHANNELS, arr.toString()).apply()
    }

    /**
     * Profiles are written in list order, because channels reference them by position and a
     * reordering would rebind channels on the next load.
     */
    private fun persistProfiles() {
        val arr = JSONArray()
        for (p in _profiles) {
            arr.put(JSONObject().apply {
                put("call", p.callsign)
                put("pass", p.password)
                put("id",   p.norriTec)
            })
        }
        prefs().edit().putString(KEY_PROFILES, arr.toString()).apply()
    }

    /**
     * Any JSON error discards the whole array and returns an empty list, whereas individual
     * elements that are not objects are just skipped.
     */
    private fun parseChannels(s: String?): List<ChannelProfile> {
        if (s.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(s)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Missing keys fall back to blank text, port and talkgroup 0, profile 0 and
                    // false flags. The check below then drops entries with a blank name or host or
                    // a port of 0 or less, so an entry without a "port" key is removed.
                    val parsed = ChannelProfile(
                        name            = o.optString("name"),
                        host            = o.optString("host"),
                        port            = o.optInt("port"),
                        talkgroup       = o.optInt("tg"),
                        profileIndex    = o.optInt("profile", 0),
                        isDefault       = o.optBoolean("default", false),
                        amateurOnly     = o.optBoolean("amateur", false)
                    )
                    // Abaikan entri yang tidak lengkap.
                    if (parsed.name.isBlank() || parsed.host.isBlank()
                        || parsed.port <= 0) continue
                    add(parsed)
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun parseProfiles(s: String?): List<UserProfile> {
        if (s.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(s)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Callsigns are trimmed and uppercased on load, entries whose callsign ends up
                    // blank are skipped, and a missing "id" reads as 0.
                    val parsed = UserProfile(
                        callsign = o.optString("call").trim().uppercase(),
                        password = o.optString("pass"),
                        norriTec    = o.optInt("id")
                    )
                    if (parsed.callsign.isBlank()) continue
                    add(parsed)
                }
            }
        } catch (_: Exception) { emptyList() }
    }
}
