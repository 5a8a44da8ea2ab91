/*
 * Looks for a newer gateway APK on a list of update servers, downloads it into the app cache while
 * hashing it, and installs it through a PackageInstaller session. The singleton's volatile fields
 * (state, message, latest, progress) are the shared status, and every step publishes changes
 * through set(), which pings GatewayState. Calls run in order: check, then download (started by
 * check when auto-download is on, or called later), then install. The install outcome arrives
 * asynchronously at a broadcast receiver. A busy flag keeps check and download from overlapping,
 * and schedule drives automatic checks on the main looper.
 */
package com.norritec.gateway.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object Updater {

    // ---------------------------------------------------------------------
    // Where updates are published, tried in order; the first reachable one wins.
    // Each directory serves:
    //   filelist.txt   ->  one entry per line: <name> ... [sha256]
    //   <name>.apk     ->  the package
    //   <name>.apk.txt ->  optional release notes
    // ---------------------------------------------------------------------
    // The system property norritec.update.base, when set, replaces the list (runs against a local server).
    val BASE_URLS: List<String> = System.getProperty("norritec.update.base")?.let { listOf(it) } ?: listOf(
        "https://updates.example/norritec/",
        "https://203.0.113.10/norritec/"
    )
    // Time-based re-check cadence.
    const val CHECK_EVERY_MS = 21_600_000L          // 6 h

    // ---------------------------------------------------------------------

    enum class State { IDLE, CHECKING, AVAILABLE, DOWNLOADING, READY, INSTALLING, UP_TO_DATE, ERROR }

    /**
     * version is the captured number plus optional letter from the file name; sha256 is lowercase
     * hex, or empty when the list gave none, which turns off verification; notes are filled only
     * for the chosen item.
     */
    data class Item(val name: String, val url: String, val version: String, val sha256: String, val notes: String)

    /**
     * Worker threads write these fields and the UI reads them, hence volatile; writes go through
     * set().
     */
    @Volatile var state = State.IDLE; private set
    @Volatile var message = ""; private set            // one-line status text
    @Volatile var latest: Item? = null; private set    // newer package found by a check
    @Volatile var progress = 0; private set            // download %
    @Volatile var lastCheckAt = 0L; private set
    /**
     * Only read or written inside synchronized(this).
     */
    private var busy = false
    /**
     * Ticks posted by schedule run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The default keeps the current message, so a state change can leave the text as it was.
     */
    fun set(s: State, msg: String = message) { state = s; message = msg; GatewayState.notifyChanged() }

    /**
     * Accepts names starting with dmrid or diva, then gtw and a v-number, case-insensitive;
     * "diva-gtw-v9.2.3a.apk" captures "9.2.3" and "a".
     */
    private val NAME_RE = Regex("""^(?:dmrid|diva)[_-]gtw[_-]v(\d+(?:\.\d+)*)([a-z]?)\.apk$""", RegexOption.IGNORE_CASE)
    /**
     * Exactly 64 hex characters, as a SHA-256 digest prints.
     */
    private val SHA_RE = Regex("^[0-9a-fA-F]{64}$")

    /** Sort key: dotted numerics + trailing letter suffix (9.2.2n < 9.2.3 < 9.2.3a). */
    fun versionKey(v: String): Pair<List<Int>, String> {
        // Uses the first run of digits in v; a string with no digits gets the key ([0], "").
        val m = Regex("(\\d+(?:\\.\\d+)*)([a-z]?)", RegexOption.IGNORE_CASE).find(v) ?: return listOf(0) to ""
        val nums = m.groupValues[1].split(".").map { it.toIntOrNull() ?: 0 }.toMutableList()
        // Trailing zeros are dropped, keeping at least one element, so "9.2.0" and "9.2" give the
        // same key.
        while (nums.size > 1 && nums.last() == 0) nums.removeAt(nums.size - 1)
        return nums to m.groupValues[2].lowercase()
    }
    /**
     * True only when a is strictly greater. Missing parts count as 0, and the letter decides ties,
     * with "" < "a": newer("9.2.3", "9.2.2n") is true at the third part, newer("9.2.3a", "9.2.3")
     * is true on the letter, and equal versions give false.
     */
    fun newer(a: String, b: String): Boolean {
        val (na, la) = versionKey(a); val (nb, lb) = versionKey(b)
        for (i in 0 until Math.max(na.size, nb.size)) {
            val x = na.getOrElse(i) { 0 }; val y = nb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return la > lb
    }

    /**
     * Falls back to "0" when versionName is null or the lookup throws, so any listed version with
     * a nonzero number counts as newer.
     */
    fun currentVersion(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
    } catch (_: Exception) { "0" }

    /** Fetch filelist off-thread; if a newer version exists, either download it
     *  (auto) or just report availability (manual). */
    fun check(ctx: Context, autoDownload: Boolean) {
        // A second caller returns silently while a check or download holds the flag.
        synchronized(this) { if (busy) return; busy = true }
        val app = ctx.applicationContext
        set(State.CHECKING, "Memeriksa update...")
        Thread {
            try {
                val mine = currentVersion(app)
                var best: Item? = null
                var lastErr = ""
                // Only the first base whose file list loads is used, even if none of its lines
                // match.
                for (base in BASE_URLS) {
                    // Resolved relative to base, so the base needs a trailing slash or its last
                    // path segment is replaced.
                    val text = try { httpText(URL(URL(base), "filelist.txt"), 256 * 1024) }
                               catch (e: Exception) { lastErr = e.message ?: e.javaClass.simpleName; null } ?: continue
                    // A line's first whitespace-separated token must match NAME_RE; the first
                    // 64-hex token after it becomes the checksum. Blank or unmatched lines are
                    // skipped, and best is null when none match.
                    best = text.lineSequence().mapNotNull { line ->
                        val parts = line.trim().split(Regex("\\s+"))
                        val name = parts.firstOrNull() ?: return@mapNotNull null
                        val m = NAME_RE.matchEntire(name) ?: return@mapNotNull null
                        val sha = parts.drop(1).firstOrNull { SHA_RE.matches(it) }?.lowercase() ?: ""
                        // The name is percent-encoded before being resolved against the same base.
                        Item(name, URL(URL(base), Uri.encode(name)).toString(), m.groupValues[1] + m.groupValues[2], sha, "")
                    }.maxWithOrNull { a, b -> if (newer(a.version, b.version)) 1 else if (newer(b.version, a.version)) -1 else 0 }
                    // A base that answered clears errors left by earlier unreachable ones.
                    lastErr = ""
                    break
                }
                // Stamped whatever the outcome.
                lastCheckAt = System.currentTimeMillis()
                if (lastErr.isNotEmpty()) set(State.ERROR, "Server update tidak terjangkau (" + lastErr + ")")
                else if (best == null || !newer(best.version, mine)) set(State.UP_TO_DATE, "Sudah versi terbaru (v" + mine + ")")
                else {
                    // Optional notes file <apk>.txt
                    val notes = try { httpText(URL(best.url + ".txt"), 16 * 1024).trim() } catch (_: Exception) { "" }
                    // latest is replaced only when something newer is found, and then carries the
                    // notes.
                    latest = best.copy(notes = notes)
                    set(State.AVAILABLE, "Versi baru v" + best.version + " tersedia")
                    // busy is released first because download takes the same flag. The return
                    // skips the release at the end of the thread.
                    if (autoDownload) { synchronized(this) { busy = false }; download(app); return@Thread }
                }
            } catch (e: Exception) {
                set(State.ERROR, "Gagal memeriksa update: " + (e.message ?: e.javaClass.simpleName))
            }
            // Reached on every path except the auto-download hand-off.
            synchronized(this) { busy = false }
        }.apply { isDaemon = true; name = "gw-update" }.start()
    }

    /**
     * A fixed name, so each download overwrites the previous package.
     */
    private fun apkFile(ctx: Context) = File(ctx.cacheDir, "update.apk")

    /** Download the current `latest` to cache + verify sha256. */
    fun download(ctx: Context) {
        // Does nothing, not even a state change, unless a check has set latest.
        val item = latest ?: return
        synchronized(this) { if (busy) return; busy = true }
        val app = ctx.applicationContext
        set(State.DOWNLOADING, "Mengunduh v" + item.version + "...")
        Thread {
            try {
                val out = apkFile(app)
                val conn = (URL(item.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 30_000
                    setRequestProperty("Cache-Control", "no-cache")
                }
                // -1 when the server sends no length; progress then stays where it was.
                val total = conn.contentLength.toLong()
                val md = MessageDigest.getInstance("SHA-256")
                // Bytes are hashed as they are written, so no second pass over the file is needed.
                try { conn.inputStream.use { ins -> out.outputStream().use { os ->
                    val buf = ByteArray(32 * 1024); var done = 0L; var n: Int
                    while (ins.read(buf).also { n = it } >= 0) {
                        os.write(buf, 0, n); md.update(buf, 0, n); done += n
                        // With total 2,000,000 and done 1,000,000, p is 50. Observers are notified
                        // only when the whole percent changes.
                        if (total > 0) { val p = (done * 100 / total).toInt(); if (p != progress) { progress = p; GatewayState.notifyChanged() } }
                    }
                } } } finally { conn.disconnect() }
                // Lowercase hex, matching the lowercased checksum from the list.
                val hash = md.digest().joinToString("") { "%02x".format(it) }
                // An item without a checksum skips verification and goes straight to READY.
                if (item.sha256.isNotEmpty() && hash != item.sha256) {
                    // Removing the file makes a later install report that nothing is downloaded.
                    out.delete()
                    set(State.ERROR, "File update rusak (sha256 tidak cocok) -- dicoba lagi nanti")
                } else {
                    set(State.READY, "v" + item.version + " siap dipasang -- tekan Pasang")
                }
            } catch (e: Exception) {
                set(State.ERROR, "Gagal mengunduh update: " + (e.message ?: e.javaClass.simpleName))
            }
            synchronized(this) { busy = false }
        }.apply { isDaemon = true; name = "gw-update-dl" }.start()
    }

    // --- install via PackageInstaller -----------------------------------------

    fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls()

    /**
     * Below API 26 there is no per-app setting to open. A failure to start the screen is ignored.
     */
    fun openInstallPermission(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        try { ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: Exception) {}
    }

    /**
     * Keeps the receiver registered once per process.
     */
    private var resultRegistered = false
    private const val ACTION_INSTALL = "com.norritec.gateway.INSTALL_RESULT"

    /**
     * Needs the cached APK from download and install permission. Without permission it opens the
     * settings screen and stays READY so the user can retry.
     */
    fun install(ctx: Context) {
        val apk = apkFile(ctx)
        if (!apk.exists()) { set(State.ERROR, "File update belum diunduh"); return }
        if (!canInstall(ctx)) {
            openInstallPermission(ctx)
            set(State.READY, "Izinkan \"Instal aplikasi tak dikenal\" lalu tekan Pasang lagi")
            return
        }
        val app = ctx.applicationContext
        // Registered before commit so the result broadcast has a listener.
        registerResult(app)
        set(State.INSTALLING, "Memasang update...")
        Thread {
            try {
                val pi = app.packageManager.packageInstaller
                // setAppPackageName limits the session to this app's own package.
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(app.packageName)
                val sessionId = pi.createSession(params)
                // The whole APK is copied into the session and fsynced before commit.
                pi.openSession(sessionId).use { session ->
                    session.openWrite("gateway.apk", 0, apk.length()).use { o ->
                        apk.inputStream().use { it.copyTo(o) }
                        session.fsync(o)
                    }
                    // The session id as request code gives each session its own PendingIntent. It
                    // must be mutable on API 31+ so the installer can add status extras.
                    // setPackage keeps delivery inside this app.
                    val intent = PendingIntent.getBroadcast(app, sessionId,
                        Intent(ACTION_INSTALL).setPackage(app.packageName),
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0))
                    session.commit(intent.intentSender)   // result arrives at the receiver from registerResult
                }
            } catch (e: Exception) {
                set(State.ERROR, "Gagal memasang: " + (e.message ?: e.javaClass.simpleName))
            }
        }.apply { isDaemon = true; name = "gw-install" }.start()
    }

    private fun registerResult(app: Context) {
        if (resultRegistered) return
        resultRegistered = true
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A missing status extra is treated as STATUS_FAILURE.
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    // The system asks for user confirmation. Its intent is launched with NEW_TASK
                    // because the context is not an activity, and the final status arrives later
                    // as another broadcast.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        val confirm: Intent? = if (Build.VERSION.SDK_INT >= 33)
                            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                        else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                        if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    PackageInstaller.STATUS_SUCCESS -> set(State.IDLE, "Update terpasang")
                    else -> {
                        // Any failure or cancellation returns to READY with the cached APK kept,
                        // so install can be pressed again.
                        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        set(State.READY, "Pemasangan dibatalkan / gagal: " + (msg ?: "-"))
                    }
                }
            }
        }
        val filter = IntentFilter(ACTION_INSTALL)
        // Not exported, so other apps cannot deliver this action to it.
        if (Build.VERSION.SDK_INT >= 33)
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(receiver, filter)
    }

    // --- helpers --------------------------------------------------------------

    private fun httpText(url: URL, limit: Int): String {
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 10_000
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            // A non-2xx reply becomes an IOException whose text check reports as the error.
            if (conn.responseCode !in 200..299) throw IOException("HTTP " + conn.responseCode)
            conn.inputStream.use { ins ->
                val buf = ByteArrayOutputStream(); val tmp = ByteArray(8192); var n: Int = 0
                // Reading stops once the buffer reaches the limit. The check runs before each
                // read, so up to one extra 8 KiB chunk can be kept.
                while (buf.size() < limit && ins.read(tmp).also { n = it } >= 0) buf.write(tmp, 0, n)
                return buf.toByteArray().toString(Charsets.UTF_8)
            }
        } finally { conn.disconnect() }
    }

    /** Start the periodic re-check: first 30 s after the call, then every CHECK_EVERY_MS while the service runs. */
    fun schedule(ctx: Context) {
        val app = ctx.applicationContext
        // The tick reposts itself until GatewayService.instance is null. Each call to schedule
        // starts its own chain.
        val tick = object : Runnable {
            override fun run() {
                // Only while the service is running.
                if (GatewayService.instance == null) return
                // While a download, install or ready package is pending, the check is skipped but
                // the next tick is still posted.
                if (state != State.DOWNLOADING && state != State.INSTALLING && state != State.READY)
                    check(app, true)   // auto: download only when newer (check() guards reentrancy)
                main.postDelayed(this, CHECK_EVERY_MS)
            }
        }
        main.postDelayed(tick, 30_000)   // first check 30 s after start, then every CHECK_EVERY_MS
    }
}
