package com.norritec.gateway.data

import android.util.Log
import com.norritec.gateway.protocol.AppProof
import com.norritec.gateway.service.GatewayService
import java.io.File

/**
 * Database pengguna DMR: store dari asset APK dan store hasil unduhan,
 * dengan pencarian per DMR ID atau per callsign.
 *
 * Format sumber (baris header):
 *   RADIO_ID,CALLSIGN,FIRST_NAME,LAST_NAME,CITY,STATE,COUNTRY,group
 */
object UserDatabase {

    private const val ASSET_FILENAME = "alluser.dat"
    // Nama asset kandidat, dicoba berurutan.
    // "alluser.csv.gz" opsional (openAssetCsv mengenali gzip otomatis).
    private val ASSET_CANDIDATE_NAMES = listOf(
        "alluser.dat",
        "alluser.csv",
        "alluser.csv.gz",
    )
    // The system property norritec.users.base, when set, replaces the server (runs against a local server).
    private val USERS_BASE = System.getProperty("norritec.users.base") ?: "https://dmr-users.example"
    private val ALLUSER_CSV_URL = "$USERS_BASE/source/user.csv"

    private const val OLD_DOWNLOADED_CSV = "alluser_cache.csv"   // dihapus saat migrasi ke store
    private const val DOWNLOADED_STORE_FILENAME = "users_download_v1.bin"

    // File lama yang dihapus saat memuat.
    private val OLD_FILES = listOf(
        "alluser_raw_copy.csv",
        "alluser_raw_copy_v2.csv",
        "alluser_raw_copy_v2.csv.tmp",
    )

    @Volatile private var assetStore: UserStore? = null
    @Volatile private var downloadedStore: UserStore? = null
    @Volatile private var assetCols: HeaderCols? = null
    @Volatile private var downloadedCols: HeaderCols? = null

    @Volatile var loaded: Boolean = false
        private set
    @Volatile var recordCount: Int = 0
        private set
    @Volatile var assetRecordCount: Int = 0
        private set

    fun runWhenReady(action: () -> Unit) {
        if (loaded) {
            action()
            return
        }
        readyListeners.add(action)
        if (loaded) notifyReady()
    }

    private fun notifyReady() {
        if (readyListeners.isEmpty()) return
        val toRun = readyListeners.toList()
        for (l in toRun) if (readyListeners.remove(l)) try { l() } catch (_: Exception) {}
    }

    private fun recordFromCols(cols: List<String>, h: HeaderCols, id: Int, call: String): DmrUserRecord {
        val first = cols.getOrNull(h.idxFirst)?.trim().orEmpty()
        val last = cols.getOrNull(h.idxLast)?.trim().orEmpty()
        val fixed = resolveFirstName(first, last)
        val city = cols.getOrNull(h.idxCity)?.trim().orEmpty()
        val state = cols.getOrNull(h.idxState)?.trim().orEmpty()
        val country = resolveCountry(cols.getOrNull(h.idxCountry)?.trim().orEmpty())
        val rawGroup = if (h.idxGroup >= 0) cols.getOrNull(h.idxGroup)?.trim().orEmpty() else ""
        val rawLotw = if (h.idxLotw >= 0) cols.getOrNull(h.idxLotw)?.trim().orEmpty() else ""
        val group = resolveGroup(rawGroup, rawLotw, hasLotwCol = h.idxLotw >= 0)
        return DmrUserRecord(
            radioId = id,
            callsign = call,
            firstName = fixed,
            lastName = last,
            city = city,
            state = state,
            country = country,
            group = group,
        )
    }

    private var cachedTrustedSslSocketFactory: javax.net.ssl.SSLSocketFactory? = null
    private var trustedSslSocketFactoryAttempted = false

    internal fun getTrustedSslSocketFactory(context: android.content.Context): javax.net.ssl.SSLSocketFactory? {
        if (trustedSslSocketFactoryAttempted) {
            return cachedTrustedSslSocketFactory
        }
        trustedSslSocketFactoryAttempted = true
        try {
            // 1. Load certificate ISRG Root X1
            val cf = java.security.cert.CertificateFactory.getInstance("X.509")
            val customCa = context.resources.openRawResource(com.norritec.gateway.R.raw.isrg_root_x1).use {
                cf.generateCertificate(it) as java.security.cert.X509Certificate
            }

            // 2. Create KeyStore containing only ISRG Root X1
            val keyStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType())
            keyStore.load(null, null)
            keyStore.setCertificateEntry("isrg_root_x1", customCa)

            // 3. Create TrustManager for ISRG Root X1
            val tmfAlgorithm = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()
            val customTmf = javax.net.ssl.TrustManagerFactory.getInstance(tmfAlgorithm)
            customTmf.init(keyStore)
            val customTrustManager = customTmf.trustManagers.filterIsInstance<javax.net.ssl.X509TrustManager>().first()

            // 4. Create default TrustManager (Android system roots)
            val defaultTmf = javax.net.ssl.TrustManagerFactory.getInstance(tmfAlgorithm)
            defaultTmf.init(null as java.security.KeyStore?)
            val defaultTrustManager = defaultTmf.trustManagers.filterIsInstance<javax.net.ssl.X509TrustManager>().first()

            // 5. Build combined TrustManager
            val combinedTrustManager = object : javax.net.ssl.X509TrustManager {
                override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {
                    defaultTrustManager.checkClientTrusted(chain, authType)
                }

                override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {
                    try {
                        // Try standard OS-level check first
                        defaultTrustManager.checkServerTrusted(chain, authType)
                    } catch (e: java.security.cert.CertificateException) {
                        // Fallback to our specialized ISRG Root X1 check
                        customTrustManager.checkServerTrusted(chain, authType)
                    }
                }

                override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> {
                    val defaults = defaultTrustManager.acceptedIssuers
                    val customs = customTrustManager.acceptedIssuers
                    return defaults + customs
                }
            }

            // 6. Build SSLContext
            val sslContext = javax.net.ssl.SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(combinedTrustManager), null)
            cachedTrustedSslSocketFactory = sslContext.socketFactory
            return cachedTrustedSslSocketFactory
        } catch (e: Exception) {
            // Fallback to null (no custom trust)
            cachedTrustedSslSocketFactory = null
            return null
        }
    }

    /**
     * Cache LRU hasil lookup. MISS menandai pencarian yang tidak ketemu.
     */
    private val MISS = DmrUserRecord(0, "")
    private val cache = object : LinkedHashMap<String, DmrUserRecord>(256, 0.75f, true) {
        override fun removeEldestEntry(eld: MutableMap.MutableEntry<String, DmrUserRecord>?): Boolean = size > 512
    }
    private val readyListeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    private fun cached(key: String, load: () -> DmrUserRecord?): DmrUserRecord? {
        val hit = synchronized(cache) { cache[key] }
        if (hit != null) return if (hit === MISS) null else hit
        val v = load()
        synchronized(cache) { cache[key] = v ?: MISS }
        return v
    }

    private fun fromStoreById(store: UserStore?, cols: HeaderCols?, rid: Int, tag: Char): DmrUserRecord? {
        if (store == null || cols == null) return null
        return cached("$tag#$rid") { store.lineById(rid)?.let { parseLine(it, cols) } }
    }

    private fun fromStoreByCall(store: UserStore?, cols: HeaderCols?, key: String, tag: Char): DmrUserRecord? {
        if (store == null || cols == null) return null
        return cached("$tag@$key") {
            val line = store.lineByCallsign(key) { raw ->
                raw.split(",").getOrNull(cols.idxCall)?.trim()?.uppercase()
            }
            line?.let { parseLine(it, cols) }
        }
    }

    private fun parseLine(line: String, h: HeaderCols): DmrUserRecord? {
        val c = line.split(",")
        val rid = c.getOrNull(h.idxId)?.trim()?.toIntOrNull() ?: return null
        val call = c.getOrNull(h.idxCall)?.trim()?.uppercase()
        if (call.isNullOrEmpty()) return null
        return recordFromCols(c, h, rid, call)
    }

    // ─── Lookup publik ───
    fun lookupById(id: Int, source: LookupSource = LookupSource.BOTH): DmrUserRecord? {
        if (id <= 0) return null
        return when (source) {
            LookupSource.ASSET_ONLY -> lookupByIdFromAsset(id)
            LookupSource.DOWNLOADED_ONLY -> lookupByIdFromDownloaded(id)
            LookupSource.BOTH, LookupSource.ASSET_THEN_DOWNLOADED -> lookupByIdFromAsset(id) ?: lookupByIdFromDownloaded(id)
            LookupSource.DOWNLOADED_THEN_ASSET -> lookupByIdFromDownloaded(id) ?: lookupByIdFromAsset(id)
        }
    }

    private fun lookupByIdFromAsset(radioId: Int): DmrUserRecord? {
        return fromStoreById(assetStore, assetCols, radioId, 'A')
    }

    private fun lookupByIdFromDownloaded(radioId: Int): DmrUserRecord? {
        return fromStoreById(downloadedStore, downloadedCols, radioId, 'D')
    }

    fun lookupByCallsign(callsign: String, source: LookupSource = LookupSource.BOTH): DmrUserRecord? {
        if (callsign.isBlank()) return null
        val key = callsign.trim().uppercase()
        return when (source) {
            LookupSource.ASSET_ONLY -> lookupByCallsignFromAsset(key)
            LookupSource.DOWNLOADED_ONLY -> lookupByCallsignFromDownloaded(key)
            LookupSource.BOTH, LookupSource.ASSET_THEN_DOWNLOADED -> lookupByCallsignFromAsset(key) ?: lookupByCallsignFromDownloaded(key)
            LookupSource.DOWNLOADED_THEN_ASSET -> lookupByCallsignFromDownloaded(key) ?: lookupByCallsignFromAsset(key)
        }
    }

    private fun lookupByCallsignFromAsset(key: String): DmrUserRecord? {
        return fromStoreByCall(assetStore, assetCols, key, 'A')
    }

    private fun lookupByCallsignFromDownloaded(key: String): DmrUserRecord? {
        return fromStoreByCall(downloadedStore, downloadedCols, key, 'D')
    }

    enum class LookupSource { ASSET_ONLY, DOWNLOADED_ONLY, BOTH, ASSET_THEN_DOWNLOADED, DOWNLOADED_THEN_ASSET }

    private class HeaderCols(
        val idxId: Int,
        val idxCall: Int,
        val idxFirst: Int,
        val idxLast: Int,
        val idxCity: Int,
        val idxState: Int,
        val idxCountry: Int,
        val idxGroup: Int,
        val idxLotw: Int = -1,
    ) {
        val valid: Boolean get() = idxId >= 0 && idxCall >= 0
    }

    private fun headerColsOf(store: UserStore): HeaderCols? {
        val cols = store.headerLine.split(",").map { it.trim().uppercase() }
        val h = HeaderCols(
            cols.indexOf("RADIO_ID"),
            cols.indexOf("CALLSIGN"),
            cols.indexOf("FIRST_NAME"),
            cols.indexOf("LAST_NAME"),
            cols.indexOf("CITY"),
            cols.indexOf("STATE"),
            cols.indexOf("COUNTRY"),
            cols.indexOf("GROUP"),
            cols.indexOf("LOTW"),
        )
        return if (h.valid) h else null
    }

    @Volatile private var appContext: android.content.Context? = null

    private fun updateCounts() {
        assetRecordCount = assetStore?.size ?: 0
        recordCount = assetRecordCount + (downloadedStore?.size ?: 0)
    }

    /** Tag identitas asset = ukuran asset, atau lastUpdateTime bila ukuran tak terbaca. */
    private fun assetTag(context: android.content.Context): String {
        val len = try { context.assets.openFd(ASSET_FILENAME).use { it.length } } catch (_: Throwable) { -1L }
        val upd = try { context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime } catch (_: Throwable) { 0L }
        return if (len > 0) "asset:$len" else "asset-upd:$upd"
    }

    /**
     * Muat database di thread latar:
     *  - Hapus file lama.
     *  - Siapkan store asset dan store unduhan.
     *  - Migrasi sekali: CSV lama -> store.
     */
    fun loadFromCache(context: android.content.Context) {
        if (loaded) return
        appContext = context.applicationContext
        Thread {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND)
                val dir = context.filesDir
                // 1. Hapus file-file lama.
                OLD_FILES.forEach { runCatching { File(dir, it).delete() } }

                // 2. Asset store -- bangun hanya bila tag asset berubah.
                runCatching {
                    val tag = assetTag(context)
                    val assetBin = File(dir, "users_asset_v1.bin")
                    val s = UserStore.open(assetBin, expectedTag = tag)
                        ?: openAssetCsv(context).use { UserStore.build(it, assetBin, tag) }
                    if (s != null) {
                        assetCols = headerColsOf(s)
                        assetStore = s
                    }
                }.onFailure { Log.e("UserDatabase", "Gagal memuat asset alluser.dat", it) }

                // 3. Disk store -- migrasi CSV lama sekali.
                runCatching {
                    val downloadBin = File(dir, DOWNLOADED_STORE_FILENAME)
                    val old = File(dir, OLD_DOWNLOADED_CSV)
                    val d = UserStore.open(downloadBin, expectedTag = null)
                        ?: (if (old.exists()) old.inputStream().use { UserStore.build(it, downloadBin, tag = "download") } else null)
                    if (d != null) {
                        downloadedCols = headerColsOf(d)
                        downloadedStore = d
                        // Migrasi selesai -> hapus CSV lama.
                        if (old.exists()) old.delete()
                    }
                }.onFailure { Log.e("UserDatabase", "Gagal memuat database unduhan", it) }
                updateCounts()
            } catch (t: Throwable) {
                Log.e("UserDatabase", "Gagal memuat database (loadFromCache)", t)
            } finally {
                loaded = true
                notifyReady()
            }
        }.apply {
            isDaemon = true
            name = "UserDatabase-LoadCache"
            start()
        }
    }

    private fun openAssetCsv(context: android.content.Context): java.io.InputStream {
        // Coba beberapa nama asset kandidat. Yang pertama bisa dibuka dipakai.
        var lastError: java.io.IOException? = null
        var raw: java.io.InputStream? = null
        for (name in ASSET_CANDIDATE_NAMES) {
            raw = try { context.assets.open(name) } catch (e: java.io.IOException) { lastError = e; null }
            if (raw != null) break
        }
        val input = raw ?: throw lastError ?: java.io.FileNotFoundException("alluser.dat")
        // Auto-detect gzip magic (1F 8B). Kalau raw-nya gzip, wrap GZIPInputStream.
        val buffered = java.io.BufferedInputStream(input, 65536)
        buffered.mark(2)
        val b1 = buffered.read()
        val b2 = buffered.read()
        buffered.reset()
        return if (b1 == 0x1F && b2 == 0x8B) java.util.zip.GZIPInputStream(buffered, 65536) else buffered
    }

    private fun resolveFirstName(rawFirstName: String, rawLastName: String): String {
        return rawFirstName.ifBlank { rawLastName }
    }

    private fun resolveCountry(rawCountry: String): String {
        return if (rawCountry.length == 2 && rawCountry[0].isUpperCase() && rawCountry[1].isUpperCase() && rawCountry[0].isLetter() && rawCountry[1].isLetter()) {
            com.norritec.gateway.ui.iso2ToCountryName(rawCountry)
        } else {
            rawCountry
        }
    }

    private fun resolveGroup(rawGroup: String, rawLotw: String, hasLotwCol: Boolean): String {
        if (!hasLotwCol) return rawGroup
        val base = rawGroup.ifBlank { "AMATEUR" }
        return if (rawLotw == "1") "$base (Lotw user)" else base
    }

    // Coba ambil data lengkap lewat tantangan-respons dengan profil akun (maks. 3 profil).
    // Kalau gagal, kembalikan koneksi null beserta keterangan sumber data publik.
    private fun openSecure(context: android.content.Context): Pair<java.net.HttpURLConnection?, String> {
        val act = AppProof.cleanLabel(GatewayService.appTag(context))
        val list = try { ChannelRepository.profiles.toList() } catch (_: Exception) { emptyList<UserProfile>() }
        val active = list.getOrNull(ChannelRepository.activeProfileIndex)
        val candidates = listOfNotNull(active) + list
        val pick = candidates
            .filter { it.norriTec > 0 && it.password.isNotEmpty() && it.callsign.trim().uppercase().isNotEmpty() }
            .distinctBy { it.norriTec }.take(3)
        if (pick.isEmpty()) return null to "(Data publik -- belum ada profil akun.)"
        var lastReason = ""
        for (p in pick) {
            var conSalt: java.net.HttpURLConnection? = null
            var con: java.net.HttpURLConnection? = null
            try {
                val saltCon = securePost(context, "$SECURE_BASE/tantangan",
                    "norritec=${p.norriTec}&app=${enc(act)}")
                conSalt = saltCon
                val code = saltCon.responseCode
                val body = (if (code == 200) saltCon.inputStream else saltCon.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                if (code != 200) {
                    lastReason = galatDari(body, code)
                    if (code == 429) { conSalt.disconnect(); break }
                    conSalt.disconnect(); continue
                }
                val j = org.json.JSONObject(body)
                val salt = j.getString("salt"); val nonce = j.getString("nonce")
                val respon = AppProof.sha256Hex(nonce + AppProof.sha256Hex(salt + p.password))
                val bukti = AppProof.proofHex(nonce, p.norriTec, act)
                val body2 = "norritec=${p.norriTec}&nonce=${enc(nonce)}&respon=$respon&bukti=${bukti}&app=${enc(act)}"
                con = securePost(context, "$SECURE_BASE/ambil", body2)
                val code2 = con.responseCode
                if (code2 == 200) {
                    val sumber = "(Data lengkap -- akun ${p.callsign.uppercase()}.)"
                    conSalt.disconnect()
                    return con to sumber
                }
                val errBody = con.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                lastReason = galatDari(errBody, code2)
                con.disconnect(); conSalt.disconnect()
                if (code2 == 429) break
            } catch (e: Throwable) { lastReason = e.message ?: e.javaClass.simpleName; conSalt?.disconnect(); con?.disconnect() }
        }
        return null to "(Data publik -- data lengkap gagal: $lastReason)"
    }

    private fun securePost(context: android.content.Context, url: String, body: String): java.net.HttpURLConnection {
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        if (c is javax.net.ssl.HttpsURLConnection) {
            val tsf = getTrustedSslSocketFactory(context)
            if (tsf != null) {
                c.sslSocketFactory = tsf
            }
        }
        c.connectTimeout = 15000
        c.readTimeout = 30000
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val data = body.toByteArray(Charsets.UTF_8)
        c.setFixedLengthStreamingMode(data.size)
        c.outputStream.use { it.write(data) }
        return c
    }

    private fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

    private fun galatDari(body: String, code: Int): String = try {
        org.json.JSONObject(body).optString("galat").ifBlank { "HTTP $code" }
    } catch (_: Exception) { "HTTP $code" }

    /**
     * Unduh database terbaru di thread latar, hitung selisihnya terhadap store unduhan lama,
     * lalu ganti store unduhan. Hasil dilaporkan lewat [onResult].
     */
    fun syncFromNetwork(context: android.content.Context, onResult: (SyncResult) -> Unit) {
        Thread {
            val dir = context.filesDir
            val newBin = File(dir, "users_download_v1.new.bin")
            var connForClose: java.net.HttpURLConnection? = null
            try {
                // Coba sumber lengkap dulu; kalau tidak ada, pakai CSV publik.
                val (secureCon, sumber) = openSecure(context)
                val finalConn = if (secureCon != null) secureCon else {
                    val url = java.net.URL(ALLUSER_CSV_URL)
                    val c = url.openConnection() as java.net.HttpURLConnection
                    if (c is javax.net.ssl.HttpsURLConnection) {
                        val tsf = getTrustedSslSocketFactory(context)
                        if (tsf != null) {
                            c.sslSocketFactory = tsf
                        }
                    }
                    c.connectTimeout = 15000
                    c.readTimeout = 30000
                    c.requestMethod = "GET"
                    if (SOURCE_TOKEN.isNotEmpty()) c.setRequestProperty(SOURCE_TOKEN_HEADER, SOURCE_TOKEN)
                    c
                }
                connForClose = finalConn
                val code = finalConn.responseCode
                if (code != 200) { onResult(SyncResult(false, 0, 0, 0, "Server balas HTTP $code")); finalConn.disconnect(); return@Thread }

                // Bangun store baru dari data unduhan ke newBin.
                val newStore = finalConn.inputStream.use { UserStore.build(it, newBin, tag = "download") }
                val newCols = newStore?.let { headerColsOf(it) }
                if (newStore == null || newCols == null) {
                    newStore?.close(); newBin.delete()
                    onResult(SyncResult(false, 0, 0, 0, "Data terunduh tapi 0 baris valid -- cek format header CSV."))
                    finalConn.disconnect(); return@Thread
                }

                // Hitung baru/diperbarui/dihapus dengan dua kursor atas tabel id/hash yang terurut naik
                // (id di 32 bit atas, hash di 32 bit bawah).
                val oldS = downloadedStore; val oldC = downloadedCols
                val aTbl = idHashTable(newStore, newCols)
                val bTbl = if (oldS != null && oldC != null) idHashTable(oldS, oldC) else LongArray(0)
                var added = 0; var replaced = 0; var deleted = 0
                var i = 0; var j = 0
                while (i < aTbl.size || j < bTbl.size) {
                    val ai = if (i < aTbl.size) (aTbl[i] ushr 32).toInt() else Int.MAX_VALUE
                    val bj = if (j < bTbl.size) (bTbl[j] ushr 32).toInt() else Int.MAX_VALUE
                    when {
                        i < aTbl.size && (j >= bTbl.size || ai < bj) -> { added++; i++ }
                        j < bTbl.size && (i >= aTbl.size || bj < ai) -> { deleted++; j++ }
                        else -> { if ((aTbl[i] and 0xFFFFFFFFL) != (bTbl[j] and 0xFFFFFFFFL)) replaced++; i++; j++ }
                    }
                }
                val total = aTbl.size

                // Ganti store unduhan lama dengan hasil unduhan.
                newStore.close()
                val downloadBin = File(dir, DOWNLOADED_STORE_FILENAME)
                if (downloadBin.exists()) downloadBin.delete()
                val dStore = if (newBin.renameTo(downloadBin)) UserStore.open(downloadBin, expectedTag = "download") else null
                downloadedStore = dStore; downloadedCols = dStore?.let { headerColsOf(it) }
                synchronized(cache) { cache.clear() }
                oldS?.close()
                // Bersihkan CSV lama.
                runCatching { File(dir, OLD_DOWNLOADED_CSV).delete() }
                updateCounts()
                loaded = true; notifyReady()

                if (dStore != null) {
                    onResult(SyncResult(true, added, replaced, deleted, "Selesai -- $added baru, $replaced diperbarui, $deleted dihapus. Total $total data. $sumber".trim()))
                    } else onResult(SyncResult(false, 0, 0, 0, "Gagal menyimpan database hasil unduhan."))
                finalConn.disconnect()
            } catch (t: Throwable) {
                try {
                    runCatching { newBin.delete() }
                    onResult(SyncResult(false, 0, 0, 0, "Gagal sync: ${t.message}"))
                } finally {
                    connForClose?.disconnect()
                }
            }
        }.apply { isDaemon = true; name = "UserDatabase-Sync"; start() }
    }

    /** Tabel terurut naik `id<<32 | hash` per baris valid; untuk id ganda dipakai entri terakhir. */
    private fun idHashTable(store: UserStore, h: HeaderCols): LongArray {
        var keys = LongArray(65536); var hashes = IntArray(65536); var n = 0
        store.forEachLine { line ->
            val r = parseLine(line, h) ?: return@forEachLine
            if (n == keys.size) { keys = keys.copyOf(n * 2); hashes = hashes.copyOf(n * 2) }
            keys[n] = (r.radioId.toLong() shl 32) or n.toLong()   // seq = urutan asli baris
            hashes[n] = r.hashCode()
            n++
        }
        val sorted = keys.copyOf(n); sorted.sort()                // ascending: id naik, lalu seq naik
        val out = LongArray(n); var m = 0; var k = 0
        while (k < n) {                                           // ambil hash di seq terbesar tiap id
            var e = k; val id = sorted[k] ushr 32
            while (e + 1 < n && (sorted[e + 1] ushr 32) == id) e++
            val seq = (sorted[e] and 0xFFFFFFFFL).toInt()
            out[m++] = (id shl 32) or (hashes[seq].toLong() and 0xFFFFFFFFL); k = e + 1
        }
        return out.copyOf(m)
    }

    /** Hasil sinkronisasi online. */
    data class SyncResult(
        val success: Boolean,
        val added: Int,
        val replaced: Int,
        val deleted: Int,
        val message: String,
    )

    private val SECURE_BASE = "$USERS_BASE/api/usercsv"
    private const val SOURCE_TOKEN_HEADER = "X-App-Token"
    private const val SOURCE_TOKEN = ""
}
