/*
 * Bridges audio between the Android hardware and the rest of the app as 8 kHz mono 16-bit PCM in
 * 160-sample (20 ms) frames, using two independent worker threads. The capture thread opens an
 * AudioRecord at the first sample rate that works. It fills whole chunks, low-pass filters and
 * decimates each chunk down to 160 samples, and hands the frame to onCapture. The playback thread
 * takes frames that play() queued, runs them through rxEq, outputGain and the soft-clip, and
 * writes them to an AudioTrack. Each loop reports failures through onError and reopens its
 * hardware until stop() clears running.
 */
package com.norritec.gateway.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Bridge audio untuk mode "kabel": baca int16 8 kHz mono PCM (frame 20 ms) dari
 * soundcard/mikrofon → kirim via callback, dan putar frame PCM yang masuk lewat [play]
 * → output, dengan filter anti-aliasing, equalizer RX, dan soft-clip.
 *
 * Robustness:
 *   - Capture & play loop berjalan di thread prioritas tinggi (setThreadPriority -19).
 *   - Coba sample rate 8k → 16k → 48k; decimate integer dengan filter anti-alias
 *     (Butterworth LPF @3,4 kHz).
 *   - Tiap read di-loop sampai frame penuh — read() bisa return partial.
 *   - Track mode STREAM, write() blokir → pacing otomatis.
 *   - Error ditangkap & di-report via onError, lalu perangkat dibuka ulang.
 */
class GatewayAudio(private val ctx: Context) {

    /**
     * Lightweight snapshot of an AudioDeviceInfo for listing; id is the value inputDeviceId and
     * outputDeviceId expect.
     */
    data class Device(val id: Int, val name: String, val type: Int) {
        /**
         * USB device and headset always count; TYPE_USB_ACCESSORY is only checked on API 26 and
         * newer.
         */
        val isUsb: Boolean get() = type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                (Build.VERSION.SDK_INT >= 26 && type == AudioDeviceInfo.TYPE_USB_ACCESSORY)
    }
    /**
     * Fetched from the context on every access rather than cached.
     */
    private val am get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // id perangkat terpilih (0 = default sistem). Dibaca saat open*, jadi set sebelum start()/restart().
    @Volatile var inputDeviceId: Int = 0
    /**
     * The device ids only take effect when a loop opens its hardware, so restart() is needed to
     * switch devices while running.
     */
    @Volatile var outputDeviceId: Int = 0
    /**
     * writeFrame reads this field for every frame, so assigning a new chain affects the next
     * played frame.
     */
    @Volatile var rxEq = EqChain(0, 0, 0)
    /**
     * Applied after the EQ; exactly 1.0 skips the gain pass, and larger results are soft-clipped
     * above ±26000.
     */
    @Volatile var outputGain = 1.0
    /**
     * Runs on the capture thread with a new 160-sample array per frame; a slow callback delays the
     * next read.
     */
    @Volatile var onCapture: ((ShortArray) -> Unit)? = null
    /** Sample rate capture efektif setelah start() (diagnostik): 8000/16000/48000, 0 = belum jalan. */
    @Volatile var captureRate: Int = 0
        private set
    /**
     * Peak of the last written frame on a 0..100 scale; set to 0 whenever silence is written
     * instead.
     */
    @Volatile var playLevel: Int = 0
        private set
    /**
     * Invoked from either worker thread, once per failed open or lost device, so it can fire
     * repeatedly while retrying.
     */
    @Volatile var onError: ((String) -> Unit)? = null

    /**
     * Up to 64 frames, about 1.28 s; play() evicts the oldest when full so latency stays bounded.
     */
    private val playQueue = ArrayBlockingQueue<ShortArray>(64)
    /**
     * Both loops poll this flag at every step to decide whether to exit.
     */
    @Volatile private var running = false
    /**
     * Thread references are only read and written inside the synchronized start() and stop().
     */
    private var capThread: Thread? = null
    private var playThread: Thread? = null

    /**
     * Telephony and FM tuner sources are left out of the list.
     */
    fun inputs(): List<Device> =
        am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { it.type != AudioDeviceInfo.TYPE_TELEPHONY && it.type != AudioDeviceInfo.TYPE_FM_TUNER }
            .map { Device(it.id, describe(it), it.type) }
    /**
     * Telephony and the built-in earpiece are left out of the list.
     */
    fun outputs(): List<Device> =
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.type != AudioDeviceInfo.TYPE_TELEPHONY && it.type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            .map { Device(it.id, describe(it), it.type) }

    /**
     * Label is the type name plus productName, e.g. "USB - <name>"; the name is dropped when empty
     * or equal to Build.MODEL, so the built-in mic shows only "Mic bawaan".
     */
    private fun describe(d: AudioDeviceInfo): String {
        val kind = when (d.type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Mic bawaan"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker bawaan"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Jack 3,5 mm (headset)"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Jack 3,5 mm"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth"
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "Line analog"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Line digital"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_AUX_LINE -> "AUX"
            else -> "Audio"
        }
        val nm = d.productName?.toString()?.trim().orEmpty()
        return if (nm.isNotEmpty() && !nm.equals(Build.MODEL, ignoreCase = true)) "$kind - $nm" else kind
    }

    /**
     * Id 0 skips the lookup; an id no longer present also gives null, and the caller then leaves
     * system routing unchanged.
     */
    private fun findIn(id: Int): AudioDeviceInfo? =
        if (id != 0) am.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.id == id } else null
    private fun findOut(id: Int): AudioDeviceInfo? =
        if (id != 0) am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.id == id } else null

    /**
     * Does nothing if already running; leftover frames are cleared before the play thread starts
     * reading.
     */
    @Synchronized
    fun start() {
        if (running) return
        running = true
        playQueue.clear()
        // Daemon threads, so they never keep the process alive on their own.
        capThread = Thread({ captureLoop() }, "gw-capture").apply { isDaemon = true; start() }
        playThread = Thread({ playLoop() }, "gw-play").apply { isDaemon = true; start() }
    }

    /** Hentikan kedua thread; hardware ditutup oleh loop masing-masing. */
    @Synchronized
    fun stop() {
        // Cleared before interrupting so each loop exits at its next check; the interrupt wakes
        // blocking poll and sleep calls.
        running = false
        capThread?.interrupt(); playThread?.interrupt()
        // Each join waits at most 800 ms, so stop() returns even if a loop is slow to leave
        // hardware I/O.
        try { capThread?.join(800) } catch (_: InterruptedException) {}
        try { playThread?.join(800) } catch (_: InterruptedException) {}
        capThread = null; playThread = null
        playQueue.clear()
        // Zero marks capture as not running for diagnostics.
        captureRate = 0
    }

    /**
     * Needed after changing device ids, because they are only read when the hardware is opened.
     */
    fun restart() { stop(); start() }

    /**
     * Frames are dropped while stopped; when the queue is full the oldest frame is discarded to
     * admit the new one.
     */
    fun play(frame: ShortArray) {
        if (!running) return
        if (!playQueue.offer(frame)) { playQueue.poll(); playQueue.offer(frame) }
    }

    /**
     * Only empties the queue; samples already inside the AudioTrack buffer still play.
     */
    fun flushPlayback() { playQueue.clear() }

    /**
     * Returns the first AudioRecord that initializes together with its rate, or null if none does;
     * every tried rate is an integer multiple of 8000, which the decimation in captureLoop relies
     * on.
     */
    private fun openRecord(): Pair<AudioRecord, Int>? {
        for (rate in intArrayOf(AudioConstants.SAMPLE_RATE, 16000, 48000)) {
            val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // A non-positive size signals an unsupported configuration or an error, so that rate
            // is skipped.
            if (min <= 0) continue
            // Buffer minimal 100 ms
            val rec = try {
                AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate / 10 * 2))
            } catch (_: Exception) { null } ?: continue
            if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); continue }
            // The preferred device is applied after construction; an unknown id keeps the default
            // input.
            findIn(inputDeviceId)?.let { rec.setPreferredDevice(it) }
            return rec to rate
        }
        return null
    }

    /**
     * Opens, records until stop or error, releases the recorder, then waits a backoff before
     * reopening.
     */
    private fun captureLoop() {
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO) } catch (_: Exception) {}
        // Delay doubles after each failed open, 500, 1000, 2000, 4000, then capped at 5000 ms, and
        // resets to 500 once recording starts.
        var backoff = 500L
        while (running) {
            val opened = openRecord()
            if (opened == null) {
                onError?.invoke("Input audio tidak bisa dibuka (izin mikrofon / soundcard?)")
                // sleep returns false when stop() interrupts it, which ends the thread.
                if (!sleep(backoff)) return; backoff = (backoff * 2).coerceAtMost(5000); continue
            }
            val (rec, rate) = opened
            captureRate = rate
            // Integer decimation factor: 1, 2 or 6 for 8, 16 or 48 kHz.
            val decim = rate / AudioConstants.SAMPLE_RATE
            // Two low-pass biquads with Butterworth Q values give a fourth-order cut at 3.4 kHz,
            // removing content above the 4 kHz limit of the 8 kHz output before samples are
            // dropped.
            val aa: Array<BiquadFilter> = if (decim > 1)
                arrayOf(BiquadFilter(designBiquad("lowpass", 3400.0, rate.toDouble(), 0.5412)),
                        BiquadFilter(designBiquad("lowpass", 3400.0, rate.toDouble(), 1.3066)))
            else emptyArray()
            // Input needed for one 20 ms output frame: 160, 320 or 960 samples.
            val chunkSamples = decim * AudioConstants.FRAME_SAMPLES
            val chunk = ShortArray(chunkSamples)
            try {
                rec.startRecording()
                // startRecording() bisa gagal tanpa exception; periksa state sebelum baca.
                if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING)
                    throw IllegalStateException("startRecording ditolak")
                backoff = 500L
                while (running) {
                    var filled = 0
                    // read() can return fewer samples than asked, so it repeats until the chunk is
                    // full; a negative result is an error and leads to reopening.
                    while (filled < chunkSamples && running) {
                        val r = rec.read(chunk, filled, chunkSamples - filled)
                        if (r < 0) throw IllegalStateException("read() = $r")
                        filled += r
                    }
                    // A stop during a partial read discards the incomplete frame.
                    if (!running) break
                    // A new array per frame, so the onCapture receiver may keep it.
                    val out = ShortArray(AudioConstants.FRAME_SAMPLES)
                    if (decim == 1) System.arraycopy(chunk, 0, out, 0, out.size)
                    else { var j = 0
                        // Every input sample passes through the filters to keep their state
                        // continuous, but only every decim-th result is kept; at 48 kHz, samples
                        // 0, 6, 12 … 954 give the 160 outputs.
                        for (i in chunk.indices) { var v = chunk[i].toDouble()
                            for (f in aa) v = f.processSample(v)
                            if (i % decim == 0 && j < out.size) out[j++] = v.toInt().coerceIn(-32768, 32767).toShort() } }
                    onCapture?.invoke(out)
                }
            } catch (e: Exception) {
                // Errors raised after stop() are expected and not reported.
                if (running) onError?.invoke("Input audio terputus: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // Runs on every exit path, including stop, so this thread always releases its own
                // recorder.
                try { rec.stop() } catch (_: Exception) {}
                rec.release()
            }
            // Waits the current backoff before reopening after the device drops.
            if (running && !sleep(backoff)) return
        }
    }

    /**
     * Playback is fixed at 8 kHz with no fallback rate; 1280 bytes is 640 16-bit samples.
     */
    private fun openTrack(): AudioTrack? {
        val rate = AudioConstants.SAMPLE_RATE
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return null
        return try {
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(min, 1280))   // ≥ 4 frame
                .setTransferMode(AudioTrack.MODE_STREAM).build()
            // Null on failed init or exception, so playLoop reports and retries after 2 s.
            if (t.state != AudioTrack.STATE_INITIALIZED) { t.release(); null } else {
                findOut(outputDeviceId)?.let { t.setPreferredDevice(it) }
                t
            }
        } catch (e: Exception) { null }
    }

    /**
     * Writes to the track without pause, silence when idle and frames otherwise; write() blocking
     * paces the loop at real time.
     */
    private fun playLoop() {
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO) } catch (_: Exception) {}
        // One frame of zeros, written whenever no frame arrives so the stream keeps running.
        val silence = ShortArray(AudioConstants.FRAME_SAMPLES)
        while (running) {
            val track = openTrack()
            if (track == null) {
                onError?.invoke("Output audio tidak bisa dibuka")
                if (!sleep(2000)) return; continue
            }
            try {
                track.play()
                // Idle polls every 20 ms; active playback tolerates a 40 ms gap before going back
                // to idle.
                var wasActive = false
                while (running) {
                    if (!wasActive) {
                        // Idle: tunggu frame pertama, isi senyap selama antrean kosong.
                        val f = playQueue.poll(20, TimeUnit.MILLISECONDS)
                        if (f == null) { playLevel = 0; track.write(silence, 0, silence.size); continue }
                        // Pre-fill: tunggu sampai ≥ 2 frame antre atau 60 ms lewat, lalu mulai putar.
                        val fillEnd = SystemClock.elapsedRealtime() + 60
                        // The frame already taken is not in the queue, so playback starts with
                        // three frames in hand, or after 60 ms with whatever arrived.
                        while (running && playQueue.size < 2 &&
                                SystemClock.elapsedRealtime() < fillEnd) {
                            // Throws InterruptedException on stop(), handled by the catch that
                            // ends the thread.
                            Thread.sleep(5)
                        }
                        writeFrame(track, f); wasActive = true; continue
                    }
                    // Playback: bila 40 ms tanpa frame, kembali idle.
                    val f = playQueue.poll(40, TimeUnit.MILLISECONDS)
                    // After a gap, the next burst goes through pre-fill again.
                    if (f == null) { wasActive = false; playLevel = 0; track.write(silence, 0, silence.size); continue }
                    writeFrame(track, f)
                }
            } catch (_: InterruptedException) {
                // dimatikan via stop() — jangan lanjut reopen loop
                return
            } catch (e: Exception) {
                if (running) onError?.invoke("Output audio terputus: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // The track is stopped and released before any reopen or exit.
                try { track.stop() } catch (_: Exception) {}; track.release()
            }
            // Pauses 1 s before reopening after a failure.
            if (running && !sleep(1000)) return
        }
    }

    /** EQ RX + gain + soft-clip + level meter per frame. */
    private fun writeFrame(track: AudioTrack, f: ShortArray) {
        // Works on a copy so the in-place EQ and gain never change the caller's array.
        val s = f.copyOf()
        rxEq.process(s)                  // hanya dipakai dari playThread (filter menyimpan state)
        applyGain(s, outputGain)
        playLevel = peakLevel(s)
        // A negative write result is an error code; throwing it leads to reopening the track.
        if (track.write(s, 0, s.size) < 0) throw IllegalStateException("write() gagal")
    }

    /**
     * Returns false when interrupted, which both loops treat as shutdown.
     */
    private fun sleep(ms: Long): Boolean {
        return try { Thread.sleep(ms); true } catch (_: InterruptedException) { false }
    }
}
