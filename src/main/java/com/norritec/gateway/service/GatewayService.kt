/*
 * Runs a foreground Android service that bridges a radio and a DMR-ID server. Voice frames from
 * the network are decoded to PCM, played to the radio and key its PTT. Mic audio is filtered and
 * sent upstream while COS or VOX marks the radio's receiver as active. Three threads share the
 * GatewayState singleton and the volatile fields here: the audio capture callback, the single
 * "gw-net" executor, which runs connects, disconnects, reconnects and settings reloads, and the
 * "gw-hw" loop, which polls COS every 20 ms, reopens hardware and releases a stuck PTT. Each
 * connection change replaces the client field, and client callbacks compare themselves with the
 * current client so that events from a replaced client are dropped.
 */
package com.norritec.gateway.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import com.norritec.gateway.MainActivity
import com.norritec.gateway.R
import com.norritec.gateway.audio.EqChain
import com.norritec.gateway.audio.GatewayAudio
import com.norritec.gateway.audio.RadioBand
import com.norritec.gateway.audio.RadioNoiseReducer
import com.norritec.gateway.audio.Vox
import com.norritec.gateway.audio.applyGain
import com.norritec.gateway.audio.peakLevel
import com.norritec.gateway.data.ChannelRepository
import com.norritec.gateway.data.GatewaySettings
import com.norritec.gateway.data.LastChannelStore
import com.norritec.gateway.data.UserDatabase
import com.norritec.gateway.hw.Cm108Gpio
import com.norritec.gateway.hw.SerialLink
import com.norritec.gateway.hw.UsbHelper
import com.norritec.gateway.protocol.NorritecBridgeClient
import com.norritec.gateway.protocol.NorritecBridgeProtocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors

/**
 * Mesin GATEWAY. Foreground service.
 *
 *  - Koneksi ke server DMR-ID (NorritecBridgeClient)
 *  - Audio     : jaringan -> speaker radio; mic -> COS/VOX -> server
 *  - Hardware  : COS (pin serial USB-COM atau GPIO CM108) dan PTT
 *                (RTS/DTR serial atau GPIO CM108)
 *  - Keep-alive: foreground service + wake lock + wifi lock
 */
class GatewayService : Service() {

    /**
     * Short alias for the shared state object that the UI reads and that every thread here writes.
     */
    private val st = GatewayState

    companion object {
        private const val NOTIF_CHANNEL = "gateway"
        private const val NOTIF_ID = 51
        /**
         * Added to the PTT tail in hwTick so audio still buffered in playback can finish before
         * the radio is unkeyed.
         */
        private const val PLAYBACK_LATENCY_MS = 160L
        /**
         * Upper bound on how many processed mic frames the preroll queue keeps while idle in VOX
         * mode.
         */
        private const val VOX_PREROLL_FRAMES = 6

        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not
         * running.
         */
        @Volatile
        var instance: GatewayService? = null
            private set

        /** channel yang akan dibuka begitu mesin menyala */
        @Volatile
        var pendingChannel: Int = -1

        fun start(ctx: Context) {
            val i = Intent(ctx, GatewayService::class.java)
            // On API 26+ startForegroundService requires the service to call startForeground soon
            // after it starts; startInForeground in onCreate does this.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }

        /**
         * Identitas aplikasi untuk login ke server NORRITEC, berisi versionName APK
         * (fallback "1.0").
         */
        fun appTag(ctx: Context): String {
            // Any failure of the package lookup, or a null versionName, gives the same tag with
            // version 1.0.
            return try {
                val v = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0"
                "diva-and-gtw-v$v"
            } catch (e: Exception) {
                "diva-and-gtw-v1.0"
            }
        }
    }

    // ---- komponen ----
    private lateinit var audio: GatewayAudio
    /**
     * Created in onCreate, so touching it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var serial: SerialLink
    private lateinit var cm108: Cm108Gpio

    /**
     * The current server connection, or null while disconnected or after an access error;
     * callbacks use identity (===) against this field to ignore stale clients.
     */
    @Volatile private var client: NorritecBridgeClient? = null

    private val vox = Vox()
    private val band = RadioBand()
    private val nr = RadioNoiseReducer()
    /**
     * Replaced as a whole object rather than mutated, and volatile so the capture thread picks up
     * the new chain on its next frame.
     */
    @Volatile private var txEq = EqChain(0, 0, 0)
    /**
     * Percent setting divided by 100, for example a setting of 150 gives a factor of 1.5.
     */
    @Volatile private var inputGain = 1.0        // gain in (audio fisik)

    /**
     * One thread, so connect, disconnect, reconnect and settings reloads run in submission order;
     * the sleep inside reconnect also holds back every task queued after it.
     */
    private val net = Executors.newSingleThreadExecutor { r ->
        Thread(r, "gw-net").apply { isDaemon = true }
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    // ---- test PTT ----
    @Volatile private var testPttUntil = 0L

    /** Test PTT: key radio selama ms. */
    fun testPtt(ms: Long) {
        // Until this deadline hwTick's stuck-PTT check is skipped; for example testPtt(2000) at
        // t=10000 keeps the key at least until t=12000, then releases it once network audio has
        // been idle past the tail.
        testPttUntil = SystemClock.elapsedRealtime() + ms
        setRadioKey(true)
    }

    /**
     * Guarded by synchronized(preroll), because the capture thread adds frames while startTx and
     * stopTx may run on other threads.
     */
    private val preroll = ArrayDeque<ShortArray>()
    /**
     * Zero forces hwTick to retry opening hardware on its next pass, because now minus 0 exceeds
     * 3000 once more than 3 s have passed since boot.
     */
    private var lastHwTry = 0L
    // state COS terakhir (sudah diinvertir kalau COS aktif-rendah)
    @Volatile private var cosState = false

    // ---- state audio ----
    @Volatile private var txStartedAt = 0L     // kapan TX ke jaringan mulai (utk TOT)

    // ---- client -> audio -> radio ----
    @Volatile private var lastNetAudioAt = 0L

    // ---- konfigurasi yang sudah diterapkan ----
    private var settingsVersionApplied = -1
    /**
     * Cache of the last applied values; applySettings compares against these to decide whether
     * audio or hardware must be reset.
     */
    private var appliedIn = -1
    private var appliedOut = -1
    private var appliedTrigger: GatewaySettings.Trigger? = null
    private var appliedPttOut: GatewaySettings.PttOut? = null
    private var appliedSerial = ""

    /**
     * Posts the reload to the net thread so it never runs on the caller's thread; the same lambda
     * instance must be passed to removeListener in onDestroy.
     */
    private val settingsListener: () -> Unit = { net.execute { applySettings(false) } }

    // ================= LIFECYCLE =================

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Order matters: settings and repositories are initialised before audio and hardware objects
     * read them, and startInForeground runs early so the foreground deadline is met.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        GatewaySettings.init(this)
        ChannelRepository.init(this)
        LastChannelStore.init(this)
        audio = GatewayAudio(this)
        serial = SerialLink(this)
        cm108 = Cm108Gpio(this)

        startInForeground()
        acquireLocks()
        UserDatabase.loadFromCache(this)

        // izin USB di-grant -> coba buka ulang hardware
        UsbHelper.onPermissionResult = { _, ok ->
            if (ok) net.execute { lastHwTry = 0 }
        }

        val f = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // On API 33+ the receiver is registered with RECEIVER_NOT_EXPORTED so other apps cannot
        // deliver broadcasts to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(usbReceiver, f, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, f)
        }

        registerNetworkCallback()

        // Callbacks are wired before audio.start so the first captured frame already goes through
        // onCaptureFrame.
        audio.onCapture = { onCaptureFrame(it) }
        audio.onError = {
            st.lastError = it; st.notifyChanged()
        }
        GatewaySettings.addListener(settingsListener)

        st.running = true
        // Forced apply before audio.start assigns the device ids without a restart, since start
        // opens them anyway.
        applySettings(true)
        audio.start()
        startHwLoop()

        // pilih channel awal + restore status Connect terakhir
        val saved = LastChannelStore.load()
        // The pending channel is consumed once and reset to -1 so a later service start does not
        // reuse it.
        var pend = pendingChannel.also { pendingChannel = -1 }
        // Choice order is the pending index if it is in range, else the saved channel if
        // LastChannelStore still finds it, else GatewaySettings.lastChannel.
        val valid = pend in (ChannelRepository.channels.indices)
        if (!valid) {
            pend = if (saved != null && LastChannelStore.indexOf(saved) != null) {
                LastChannelStore.indexOf(saved)!!
            } else GatewaySettings.lastChannel
        }
        // Clamped into the list, for example 5 channels and a lastChannel of 9 give index 4; an
        // empty list gives 0.
        st.channelIndex = pend.coerceIn(
            0, (ChannelRepository.channels.size - 1).coerceAtLeast(0)
        )
        // fallback: kalau belum ada yang tersimpan, ikut GatewaySettings.connectEnabled
        val on = saved?.on ?: GatewaySettings.connectEnabled
        // A saved On/Off state wins over the setting and is written back so both agree.
        if (on != GatewaySettings.connectEnabled) {
            GatewaySettings.connectEnabled = on
        }
        Log.i("NORRITEC-Gateway",
            "start: channel ${st.channelIndex + 1} (${ChannelRepository.channels.getOrNull(st.channelIndex)?.name }), ${if (on) "ON" else "OFF"}")
        // Connecting also records the channel as On; otherwise it is remembered as Off.
        if (on) connectChannel(st.channelIndex)
        else LastChannelStore.remember(st.channelIndex, false)

        // (re)arm jadwal pengecekan pembaruan
        Updater.schedule(this)

        st.notifyChanged()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed for memory.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Teardown order: the loop flag and interrupt stop gw-hw, stopTx runs while the client is
     * still set so PTT off is queued, then the client is dropped and the hardware closed.
     */
    override fun onDestroy() {
        st.running = false
        GatewaySettings.removeListener(settingsListener)
        hwRunning = false
        hwThread?.interrupt()
        stopTx("service berhenti")
        setRadioKey(false)
        client?.let { c -> net.execute { c.disconnect() } }
        client = null
        audio.stop()
        closeHw()
        try { unregisterReceiver(usbReceiver) } catch (_: Exception) {}
        UsbHelper.onPermissionResult = null
        netCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(it)
        }
        releaseLocks()
        st.link = GatewayState.Link.OFF
        st.linkText = "Gateway berhenti"
        st.notifyChanged()
        instance = null
        // shutdown still runs the tasks queued above, such as the disconnect and PTT off, before
        // the thread ends.
        net.shutdown()
        super.onDestroy()
    }

    // ================= FOREGROUND / LOCKS =================

    private fun startInForeground() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                NotificationChannel(
                    NOTIF_CHANNEL, "DIVA-GTW",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        val n = buildNotification("Gateway berjalan")
        try {
            // On API 29+ the microphone foreground type is passed with startForeground so audio
            // capture can continue from the background.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                    NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                startForeground(NOTIF_ID, n)
            }
        } catch (e: Exception) {
            // foreground ditolak sistem: service tetap jalan tanpa notifikasi,
            // user dapat arahan untuk membuka aplikasi sekali
            st.lastError = "Mode latar terbatas: buka aplikasi sekali setelah TV box menyala"
        }
    }

    private fun buildNotification(text: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+; the single-top flag reuses an
        // open activity instead of stacking a new one.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val b = if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder(this, NOTIF_CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return b.setContentTitle("DIVA-GTW")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    /**
     * Errors are swallowed so a status update can never bring down a network or hardware path.
     */
    private fun updateNotification(text: String) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(text))
        } catch (_: Exception) {}
    }

    private fun acquireLocks() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // Non-reference-counted locks are freed by a single release in releaseLocks however
            // often acquire ran.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "norritec:gateway")
                .apply { setReferenceCounted(false); acquire() }
        } catch (_: Exception) {}
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "norritec:gateway")
                .apply { setReferenceCounted(false); acquire() }
        } catch (_: Exception) {}
    }

    private fun releaseLocks() {
        try { wakeLock?.release() } catch (_: Exception) {}
        try { wifiLock?.release() } catch (_: Exception) {}
    }

    /** Jaringan naik lagi setelah jeda -> sambung ulang segera, jangan nunggu retry. */
    private fun registerNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Only reconnects when a client exists and is not registered; after an operator
            // disconnect the client is null, so a returning network does nothing.
            override fun onAvailable(network: Network) {
                val c = client ?: return
                if (c.regStatus != NorritecBridgeClient.RegStatus.REGISTERED) {
                    net.execute { reconnect(300) }
                }
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            netCallback = cb
        } catch (_: Exception) {}
    }

    // ================= SETTINGS =================

    private fun applySettings(force: Boolean) {
        val s = GatewaySettings
        // Listener calls skip the work when the settings version has not changed since the last
        // apply; onCreate forces it.
        if (!force && settingsVersionApplied == s.version) return
        settingsVersionApplied = s.version

        // VOX / level
        vox.sensitivity = s.voxSensitivity
        vox.hangMs = s.voxHangMs
        nr.strength = s.noiseReduce
        inputGain = s.inputGain / 100.0
        audio.outputGain = s.outputGain / 100.0
        // Transmit EQ is rebuilt from the three tx band settings; receive EQ is given to
        // GatewayAudio for playback.
        txEq = EqChain(s.eq("tx_bass"), s.eq("tx_mid"), s.eq("tx_treble"))
        audio.rxEq = EqChain(s.eq("rx_bass"), s.eq("rx_mid"), s.eq("rx_treble"))

        // audio device — restart otomatis kalau berubah
        val inId = resolveDevice(s.inputDeviceId, s.inputDeviceName, true)
        val outId = resolveDevice(s.outputDeviceId, s.outputDeviceName, false)
        // On the forced first apply only the ids are stored; later changes restart audio so the
        // new devices take effect.
        if (inId != appliedIn || outId != appliedOut) {
            appliedIn = inId; appliedOut = outId
            audio.inputDeviceId = inId
            audio.outputDeviceId = outId
            if (!force) audio.restart()
        }

        // trigger / pttOut / device serial berubah -> reset state hardware
        if (s.trigger != appliedTrigger || s.pttOut != appliedPttOut || s.serialDevice != appliedSerial) {
            // appliedTrigger starts null, so this block always runs on the first apply; key and
            // transmit are stopped before closeHw so PTT is released through the still-open port.
            appliedTrigger = s.trigger
            appliedPttOut = s.pttOut
            appliedSerial = s.serialDevice
            stopTx("setelan berubah")
            setRadioKey(false)
            closeHw()
            vox.reset()
            cosState = false
            lastHwTry = 0
        }
    }

    /** Pilih device berdasar id; kalau id hilang, cocokkan nama; fallback default. */
    private fun resolveDevice(id: Int, name: String, input: Boolean): Int {
        // An id of 0 means the Android default device; for example a stored id that vanished after
        // replug is matched again by its name, and an unmatched name also gives 0.
        if (id == 0) return 0 // default Android
        val list = if (input) audio.inputs() else audio.outputs()
        list.firstOrNull { it.id == id }?.let { return it.id }
        list.firstOrNull { name.isNotEmpty() && it.name == name }?.let { return it.id }
        return 0
    }

    // ================= CONNECT CHANNEL =================

    fun connectChannel(index: Int) {
        // An out-of-range index returns without changing any state.
        val ch = ChannelRepository.channels.getOrNull(index) ?: return
        st.channelIndex = index
        GatewaySettings.connectEnabled = true // berniat connect = nyala otomatis habis ini
        LastChannelStore.remember(index, true)
        // Selecting the channel also switches the active profile to the one the repository assigns
        // to it, when there is one.
        val prof = ChannelRepository.profileFor(ch)
        if (prof != null) {
            ChannelRepository.setActiveProfile(ChannelRepository.profiles.indexOf(prof))
        }
        stopTx("pindah channel")
        setRadioKey(false)
        audio.flushPlayback()
        st.caller = null

        // The field is cleared before the old client is disconnected, so any late callbacks from
        // it fail the identity checks.
        val old = client
        client = null
        net.execute { old?.disconnect() }

        // The first matching reason wins: no profile, then an empty password, then the
        // repository's own access check for this channel and callsign.
        val accessErr = when {
            prof == null -> "Belum ada akun -- tambahkan di Profil User"
            prof.password.isEmpty() -> "Akun ${prof.callsign} belum punya password"
            else -> ChannelRepository.accessError(ch, prof.callsign)
        }
        if (accessErr != null) {
            st.link = GatewayState.Link.ERROR
            st.linkText = accessErr
            st.notifyChanged()
            updateNotification("${ch.name}: $accessErr")
            return
        }

        // prof cannot be null here, because a null profile already set accessErr and returned.
        val c = NorritecBridgeClient(
            ch.host, ch.port, prof!!.norriTec, prof.password,
            appTag(this)
        )
        c.onStatusChange = { status -> onLinkStatus(c, status) }
        c.onVoiceFrame = { if (client === c) onNetAudio(it) }
        c.onCallerInfo = { if (client === c) onNetCaller(it) }
        c.onConnectionDead = { if (client === c) net.execute { reconnect(1000) } }
        client = c

        st.link = GatewayState.Link.CONNECTING
        st.linkText = "Menyambung ke ${ch.name}..."
        st.notifyChanged()
        // The connect is skipped if another channel switch replaced c before this task ran.
        net.execute { if (client === c) c.connect() }
    }

    private var reconnectPending = false
    /**
     * Waits on the net thread, then reconnects whatever client is current after the wait, and only
     * if connecting is still enabled and that client is not already logging in or registered.
     */
    private fun reconnect(delayMs: Long) {
        if (reconnectPending) return
        reconnectPending = true
        try { Thread.sleep(delayMs) } catch (_: InterruptedException) {}
        reconnectPending = false
        val c = client ?: return
        if (!GatewaySettings.connectEnabled) return
        if (c.regStatus == NorritecBridgeClient.RegStatus.LOGIN_PENDING || c.regStatus == NorritecBridgeClient.RegStatus.REGISTERED) return
        stopTx("sambung ulang")
        c.connect()
    }

    /** sambung / putus oleh operator */
    fun setConnected(on: Boolean) {
        // Reconnecting goes through connectChannel on the current index, which also sets
        // connectEnabled back to true.
        if (on) {
            connectChannel(st.channelIndex)
        } else {
            // Disabling is stored in both stores so the next start stays disconnected.
            GatewaySettings.connectEnabled = false
            LastChannelStore.setOn(false)
            stopTx("diputus operator")
            setRadioKey(false)
            val c = client
            client = null
            net.execute { c?.disconnect() }
            st.caller = null
            st.link = GatewayState.Link.OFF
            st.linkText = "Diputus"
            st.notifyChanged()
            updateNotification("Diputus")
        }
    }

    // ================= NETWORK EVENTS =================

    private fun onLinkStatus(c: NorritecBridgeClient, status: NorritecBridgeClient.RegStatus) {
        // Status from a client that is no longer current is ignored.
        if (client !== c) return
        val chName = st.channelIndex.let { ChannelRepository.channels.getOrNull(it)?.name } ?: ""
        when (status) {
            NorritecBridgeClient.RegStatus.REGISTERED -> {
                st.link = GatewayState.Link.REGISTERED
                st.loggedCallsign = c.loggedInCallsign ?: ""
                st.linkText = "Tersambung $chName sebagai ${st.loggedCallsign}"
            }
            NorritecBridgeClient.RegStatus.CONNECTING,
            NorritecBridgeClient.RegStatus.LOGIN_PENDING -> {
                st.link = GatewayState.Link.CONNECTING
                st.linkText = "Menyambung ke $chName..."
            }
            NorritecBridgeClient.RegStatus.REJECTED -> {
                st.link = GatewayState.Link.REJECTED
                st.linkText = "Login ditolak server (cek callsign / DMR ID / password)"
            }
            NorritecBridgeClient.RegStatus.NO_REPLY -> {
                st.link = GatewayState.Link.NO_REPLY
                st.linkText = "Server tidak menjawab -- mencoba lagi"
            }
            // When connecting is disabled the link text is left as the operator disconnect set it.
            NorritecBridgeClient.RegStatus.DISCONNECTED -> {
                if (GatewaySettings.connectEnabled) {
                    st.link = GatewayState.Link.CONNECTING
                    st.linkText = "Menyambung ulang $chName..."
                }
            }
        }
        // Any status other than registered ends the uplink, since frames cannot be sent without
        // registration.
        if (status != NorritecBridgeClient.RegStatus.REGISTERED) stopTx("koneksi lepas")
        updateNotification(st.linkText)
        st.notifyChanged()
    }

    /** audio jaringan -> speaker radio */
    private fun onNetAudio(pcm: ByteArray) {
        // Decodes little-endian 16-bit samples; for example 320 bytes give 160 samples and an odd
        // trailing byte is dropped.
        val s = ShortArray(pcm.size / 2)
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s)
        // Stamped before the simplex check, so audio dropped during simplex transmit still counts
        // toward the PTT tail in hwTick.
        lastNetAudioAt = SystemClock.elapsedRealtime()
        // simplex: kalau lagi transmit ke jaringan, audio jaringan TIDAK di-play
        if (GatewaySettings.simplex && st.txToNet) return
        audio.play(s)
        // Keys once per over: after the first frame the radio stays keyed until hwTick sees the
        // audio go idle.
        if (!st.radioKeyed) {
            // key radio begitu audio sampai, kecuali simplex dan sinyal radio
            // sedang masuk (rfActive)
            if (!GatewaySettings.simplex || !st.rfActive) setRadioKey(true)
        }
    }

    private fun onNetCaller(info: NorritecBridgeProtocol.CallerInfo?) {
        // A null info means the network call ended.
        if (info == null) {
            netCallerActive = false
            st.caller = null
            st.notifyChanged()
            return
        }
        netCallerActive = true
        // A lookup error is treated as an unknown user.
        val rec = try { UserDatabase.lookupById(info.src) } catch (e: Exception) { null }
        // When the database is still loading, the caller is shown by number now and redrawn once
        // it is ready, but only if the same source is still on screen.
        if (rec == null && !UserDatabase.loaded) {
            UserDatabase.runWhenReady {
                if (st.caller?.norriTec == info.src) onNetCaller(info)
            }
        }
        // Falls back to the numeric DMR ID when no callsign is known.
        val callsign = rec?.callsign.takeUnless { it.isNullOrEmpty() } ?: info.src.toString()
        // Blank parts are left out, so a record with only a first name gives just that name, with
        // no trailing space.
        val name = listOf(rec?.firstName ?: "", rec?.lastName ?: "")
            .filter { it.isNotBlank() }.joinToString(" ")
        val loc = listOf(rec?.city ?: "", rec?.state ?: "")
            .filter { it.isNotBlank() }.joinToString(", ")

        // The start time is kept while the same source keeps talking, so repeated caller packets
        // do not reset it.
        val prev = st.caller
        st.caller = GatewayState.Caller(
            info.src,
            callsign,
            name,
            loc,
            rec?.country ?: "",
            info.dst,
            if (prev != null && prev.norriTec == info.src) prev.since
                    else System.currentTimeMillis()
        )
        // A heard entry is added only when the source changes, not on every caller packet.
        if (prev == null || prev.norriTec != info.src) {
            st.addHeard(
                GatewayState.Heard(
                    callsign, name, info.src, info.dst,
                    System.currentTimeMillis(), false
                )
            )
        }
        st.notifyChanged()
    }

    // ================= RADIO -> NETWORK (mic) =================

    @Volatile private var netCallerActive = false
    @Volatile private var lastKeyOffAt = 0L

    /**
     * Synchronized because VOX calls it from the capture thread and COS from the hardware thread.
     */
    @Synchronized
    private fun onRfChanged(active: Boolean) {
        // Only edges are handled; repeated reports of the same state do nothing.
        if (st.rfActive == active) return
        st.rfActive = active
        if (active) {
            if (GatewaySettings.simplex) setRadioKey(false) // simplex: lepas PTT radio
            // After a timeout the lock blocks a new uplink until the receiver drops and triggers
            // again.
            if (!st.totLocked) startTx()
        } else {
            // A release clears the timeout lock and ends the uplink.
            st.totLocked = false
            stopTx("COS/VOX lepas")
        }
        st.notifyChanged()
    }

    /**
     * Runs on the audio capture thread for each mic frame.
     */
    private fun onCaptureFrame(raw: ShortArray) {
        val now = SystemClock.elapsedRealtime()
        // The input meter uses the raw frame, before filtering and gain.
        st.inLevel = peakLevel(raw)

        val trig = GatewaySettings.trigger

        // VOX "tuli" selama radio di-key dan 400 ms sesudahnya, supaya suara
        // jaringan yang keluar lewat radio tidak memicu VOX
        val voxLevel = if (st.radioKeyed || now - lastKeyOffAt < 400) 0 else st.inLevel
        // VOX sees level 0 while the radio is keyed and for 400 ms after
        // unkey, so network audio leaving through the radio cannot trigger
        // it; for example unkey at 10000 masks a frame at 10300 but not
        // one at 10450.
        val vActive = vox.update(voxLevel, now)

        // olah audio mic sebelum dikirim
        val pcm = raw.copyOf()
        // Works on a copy so raw stays unchanged; order is band filter, noise reduction, EQ, then
        // gain.
        band.process(pcm)
        nr.process(pcm)
        txEq.process(pcm)
        applyGain(pcm, inputGain)

        // In VOX mode the detector, not COS, drives the receive edge.
        if (trig == GatewaySettings.Trigger.VOX && vActive != st.rfActive)
            onRfChanged(vActive)

        if (st.txToNet) {
            // TOT: kunci TX sampai sinyal RF lepas dan dipicu ulang
            if (now - txStartedAt > GatewaySettings.totSeconds * 1000L) {
                // Time-out timer: for example totSeconds 180 stops the uplink once more than
                // 180000 ms have passed since startTx.
                st.totLocked = true
                stopTx("batas waktu TX (${GatewaySettings.totSeconds} detik)")
                return
            }
            client?.sendVoiceFrame(toBytes(pcm))
        } else if (trig == GatewaySettings.Trigger.VOX) {
            // While idle, the last few processed frames are kept so startTx can send them first
            // and the start of the speech that tripped VOX is not cut off.
            synchronized(preroll) {
                preroll.addLast(pcm)
                while (preroll.size > VOX_PREROLL_FRAMES) preroll.removeFirst()
            }
        }
    }

    /**
     * Does nothing without a client, when already transmitting, or when not registered.
     */
    private fun startTx() {
        val c = client ?: return
        if (st.txToNet) return
        if (c.regStatus != NorritecBridgeClient.RegStatus.REGISTERED) return
        st.txToNet = true
        txStartedAt = SystemClock.elapsedRealtime()
        c.setTxActiveHint(true)
        c.sendPttOn()
        if (GatewaySettings.trigger == GatewaySettings.Trigger.VOX) {
            // The queue is copied and cleared under the lock, then sent outside it.
            val pre = synchronized(preroll) {
                val l = preroll.toList(); preroll.clear(); l
            }
            for (f in pre) c.sendVoiceFrame(toBytes(f))
        }
        // catat TX dari radio di daftar heard
        val me = st.loggedCallsign.ifEmpty {
            ChannelRepository.profiles.getOrNull(
                ChannelRepository.activeProfileIndex
            )?.callsign ?: ""
        }
        // Talkgroup 0 is used when the channel index is out of range.
        val tg = ChannelRepository.channels.getOrNull(st.channelIndex)?.talkgroup ?: 0
        // The radio's own over is logged with DMR ID 0 and the outgoing flag set.
        st.addHeard(
            GatewayState.Heard(
                me, "dari radio", 0, tg,
                System.currentTimeMillis(), true
            )
        )
        st.notifyChanged()
    }

    private fun stopTx(why: String) {
        // The preroll is cleared even when not transmitting, so old audio never leads a later
        // over.
        synchronized(preroll) { preroll.clear() }
        if (!st.txToNet) return
        st.txToNet = false
        client?.let { c ->
            c.setTxActiveHint(false)
            // PTT off is sent on the net thread; the hint is cleared right away on the calling
            // thread.
            net.execute { c.sendPttOff() }
        }
        st.notifyChanged()
    }

    /**
     * Inverse of the decode in onNetAudio: each sample becomes two little-endian bytes.
     */
    private fun toBytes(s: ShortArray): ByteArray {
        val b = ByteArray(s.size * 2)
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s)
        return b
    }

    // ================= AUDIO / LEVEL HELPERS =================

    fun audioInputs(): List<GatewayAudio.Device> = audio.inputs()
    fun audioOutputs(): List<GatewayAudio.Device> = audio.outputs()
    /**
     * Last COS reading after the active-high or active-low inversion.
     */
    val cosNow: Boolean get() = cosState
    val voxThreshold: Int get() = vox.threshold

    /** paksa hardware dicoba buka ulang di tick berikutnya */
    fun rescanHardware() {
        // Takes effect on the next hwTick, within about 20 ms.
        lastHwTry = 0
    }

    /**
     * Synchronized because network audio, the hardware loop, settings and operator actions all
     * call it.
     */
    @Synchronized
    private fun setRadioKey(on: Boolean) {
        if (st.radioKeyed == on) return
        var ok = true
        when (GatewaySettings.pttOut) {
            GatewaySettings.PttOut.COM_RTS -> ok = serial.setPtt(true, on)
            GatewaySettings.PttOut.COM_DTR -> ok = serial.setPtt(false, on)
            GatewaySettings.PttOut.CM108 -> ok = cm108.setPtt(GatewaySettings.cm108PttGpio, on)
            GatewaySettings.PttOut.NONE -> ok = true
        }
        // If driving the output fails, the state stays unkeyed instead of claiming a key that did
        // not happen.
        st.radioKeyed = on && ok // gagal key -> jangan lapor key palsu
        if (!on) {
            // Unkeying also stamps the time used by the 400 ms VOX mask in onCaptureFrame.
            audio.flushPlayback() // buang sisa suara server -> radio putus cepat
            lastKeyOffAt = SystemClock.elapsedRealtime()
        }
        st.notifyChanged()
    }

    /**
     * Clears radioKeyed directly without setRadioKey, so playback is not flushed and the VOX mask
     * timer is not restarted.
     */
    private fun closeHw() {
        try { serial.close() } catch (_: Exception) {}
        try { cm108.close() } catch (_: Exception) {}
        st.radioKeyed = false
    }

    /**
     * The serial port is needed for a COS pin trigger or for RTS/DTR PTT.
     */
    private fun needSerial(): Boolean =
        GatewaySettings.trigger == GatewaySettings.Trigger.COS_PIN ||
        GatewaySettings.pttOut == GatewaySettings.PttOut.COM_RTS ||
        GatewaySettings.pttOut == GatewaySettings.PttOut.COM_DTR

    private fun needCm108(): Boolean =
        GatewaySettings.trigger == GatewaySettings.Trigger.CM108 ||
        GatewaySettings.pttOut == GatewaySettings.PttOut.CM108

    // ================= HARDWARE LOOP (serial / CM108) =================

    @Volatile private var hwRunning = false
    private var hwThread: Thread? = null

    /**
     * Each pass is followed by a 20 ms sleep; exceptions from a tick are ignored, and an interrupt
     * during the sleep ends the loop.
     */
    private fun startHwLoop() {
        hwRunning = true
        hwThread = Thread({
            while (hwRunning) {
                try { hwTick() } catch (_: Exception) {}
                try { Thread.sleep(20) } catch (_: InterruptedException) { break }
            }
        }, "gw-hw").apply { isDaemon = true; start() }
    }

    private fun hwTick() {
        val now = SystemClock.elapsedRealtime()

        // (re)buka device yang diperlukan, maks 1x / 3 detik
        if (now - lastHwTry > 3000) {
            // Open attempts are limited to one every 3 s; devices that are no longer needed are
            // closed in the same pass.
            lastHwTry = now
            if (needSerial()) {
                if (!serial.isOpen) serial.open(GatewaySettings.serialDevice)
            } else if (serial.isOpen) serial.close()
            if (needCm108()) {
                if (!cm108.isOpen) cm108.open()
            } else if (cm108.isOpen) cm108.close()
            // The status text is refreshed only inside this 3 s block, not on every tick.
            updateHwText()
        }

        // COS dari pin serial / input CM108; VOX tidak punya COS
        val cos: Boolean? = when (GatewaySettings.trigger) {
            GatewaySettings.Trigger.COS_PIN -> serial.readCos(GatewaySettings.cosPin)
            GatewaySettings.Trigger.CM108 -> cm108.readInput(GatewaySettings.cm108CosBit)
            GatewaySettings.Trigger.VOX -> null
        }
        // COS aktif-rendah diinvertir; tanpa bacaan dianggap tidak aktif
        cosState = if (cos != null) {
            // With active-low COS a pin reading of false means the receiver is active; a null
            // reading counts as inactive.
            if (GatewaySettings.cosActiveHigh) cos else !cos
        } else false
        // Hardware COS drives receive edges only when VOX is not the trigger.
        if (GatewaySettings.trigger != GatewaySettings.Trigger.VOX &&
            cosState != st.rfActive
        ) onRfChanged(cosState)

        // safety: matikan PTT radio kalau TX berhenti tapi key masih nyangkut
        // (audio jaringan sudah lama tidak datang & bukan test PTT)
        if (st.radioKeyed) {
            // Stuck-key guard: for example pttTailMs 500 unkeys the radio once no network audio
            // has arrived for more than 660 ms, unless a test is running.
            val testing = now < testPttUntil
            val idleFor = now - lastNetAudioAt
            if (!testing && idleFor > GatewaySettings.pttTailMs + PLAYBACK_LATENCY_MS) setRadioKey(false)
        }

        // level bar speaker
        st.outLevel = audio.playLevel
    }

    /**
     * Builds the status text from the devices the current trigger and PTT mode need; ok goes false
     * when a needed device is missing or the serial port reports an error.
     */
    private fun updateHwText() {
        val parts = mutableListOf<String>()
        var ok = true
        if (needSerial()) {
            val d = serial.device
            if (d != null) {
                parts.add("USB-COM: ${UsbHelper.label(d)}")
                if (serial.lastError.isNotEmpty()) { parts.add(serial.lastError); ok = false }
            } else {
                parts.add(serial.lastError.ifEmpty { "USB-COM belum tersambung" })
                ok = false
            }
        }
        if (needCm108()) {
            val d = cm108.device
            if (d != null) {
                parts.add("CM108: ${UsbHelper.label(d)}")
            } else {
                parts.add(cm108.lastError.ifEmpty { "CM108 belum tersambung" })
                ok = false
            }
        }
        if (GatewaySettings.trigger == GatewaySettings.Trigger.VOX) parts.add("Trigger VOX")
        if (GatewaySettings.pttOut == GatewaySettings.PttOut.NONE) parts.add("PTT radio: VOX radio")
        val hw = parts.joinToString("  |  ")
        // Integer division, so 48000 Hz shows as 48 kHz and 44100 Hz as 44 kHz.
        val rate = if (audio.captureRate > 0) "input ${audio.captureRate / 1000} kHz" else "input belum terbuka"
        val audioText = "Audio: $rate"
        // State is written and listeners notified only when some text or the ok flag changed.
        if (hw != st.hwText || ok != st.hwOk || audioText != st.audioText) {
            st.hwText = hw; st.hwOk = ok; st.audioText = audioText; st.notifyChanged()
        }
    }

    // ================= USB HOTPLUG =================

    private val usbReceiver = object : BroadcastReceiver() {
        // Hotplug work runs on the net thread; attach forces a hardware retry and restarts audio,
        // and detach closes the hardware first.
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> net.execute {
                    lastHwTry = 0
                    audio.restart()
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> net.execute {
                    closeHw(); audio.restart(); lastHwTry = 0
                }
            }
        }
    }
}
