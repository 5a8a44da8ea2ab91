/*
 * One login to a bridge server over UDP (format in NorritecBridgeProtocol). connect() sends the
 * login and a receive thread runs the rest: the challenge answer, keepalives, voice and caller
 * events. Every connect() starts a new socket; packets and timers of an older socket are dropped.
 * Callbacks run on the receive thread.
 */
package com.norritec.gateway.protocol

import com.norritec.gateway.protocol.NorritecBridgeProtocol as P
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

class NorritecBridgeClient(
    private val host: String,
    private val port: Int,
    private val norriTec: Int,
    private val password: String,
    private val appTag: String,
) {
    enum class RegStatus { CONNECTING, LOGIN_PENDING, REGISTERED, REJECTED, NO_REPLY, DISCONNECTED }

    companion object {
        /** Without a login answer within this time the server counts as silent. */
        const val LOGIN_TIMEOUT_MS = 5000L
        const val KEEPALIVE_MS = 5000L
        /** Without any packet from a registered server within this time the link counts as lost. */
        const val LINK_TIMEOUT_MS = 15000L
        /** A caller without voice for this long has ended even when the end packet was lost. */
        const val CALL_TIMEOUT_MS = 1500L
    }

    @Volatile var regStatus = RegStatus.DISCONNECTED
        private set
    @Volatile var loggedInCallsign: String? = null
        private set

    var onStatusChange: ((RegStatus) -> Unit)? = null
    var onVoiceFrame: ((ByteArray) -> Unit)? = null
    var onCallerInfo: ((P.CallerInfo?) -> Unit)? = null
    var onConnectionDead: (() -> Unit)? = null

    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var txActive = false
    private var caller: P.CallerInfo? = null

    @Synchronized
    fun connect() {
        closeSocket()
        loggedInCallsign = null
        setStatus(RegStatus.CONNECTING)
        val s = try {
            val target = InetSocketAddress(host, port)
            DatagramSocket().apply { soTimeout = 250; connect(target) }
        } catch (e: Exception) {
            setStatus(RegStatus.NO_REPLY); onConnectionDead?.invoke(); return
        }
        socket = s
        setStatus(RegStatus.LOGIN_PENDING)
        Thread({ receiveLoop(s) }, "gw-net-rx").apply { isDaemon = true; start() }
        send(s, P.login(norriTec, appTag))
    }

    @Synchronized
    fun disconnect() {
        socket?.let { if (regStatus == RegStatus.REGISTERED) send(it, P.bye(norriTec)) }
        closeSocket()
        endCall()
        setStatus(RegStatus.DISCONNECTED)
    }

    fun sendVoiceFrame(pcm: ByteArray) = sendRegistered(P.voice(norriTec, pcm))
    fun sendPttOn() = sendRegistered(P.ptt(norriTec, true))
    fun sendPttOff() = sendRegistered(P.ptt(norriTec, false))

    /** While transmitting, voice frames keep the link alive and no separate keepalive is sent. */
    fun setTxActiveHint(active: Boolean) { txActive = active }

    private fun sendRegistered(b: ByteArray) {
        val s = socket ?: return
        if (regStatus == RegStatus.REGISTERED) send(s, b)
    }

    private fun send(s: DatagramSocket, b: ByteArray) {
        try { s.send(DatagramPacket(b, b.size)) } catch (_: Exception) {}
    }

    private fun closeSocket() {
        socket?.close(); socket = null
    }

    private fun setStatus(s: RegStatus) {
        regStatus = s
        onStatusChange?.invoke(s)
    }

    private fun endCall() {
        if (caller != null) { caller = null; onCallerInfo?.invoke(null) }
    }

    private fun receiveLoop(s: DatagramSocket) {
        val buf = ByteArray(2048)
        val started = System.currentTimeMillis()
        var lastRx = started; var lastPing = started; var lastVoice = 0L
        while (socket === s) {
            val now = System.currentTimeMillis()
            if (regStatus == RegStatus.LOGIN_PENDING && now - started > LOGIN_TIMEOUT_MS) {
                fail(s, RegStatus.NO_REPLY); return
            }
            if (regStatus == RegStatus.REGISTERED) {
                if (now - lastRx > LINK_TIMEOUT_MS) { fail(s, RegStatus.DISCONNECTED); return }
                if (!txActive && now - lastPing >= KEEPALIVE_MS) { lastPing = now; send(s, P.ping(norriTec)) }
                if (caller != null && now - lastVoice > CALL_TIMEOUT_MS) endCall()
            }
            val pk = DatagramPacket(buf, buf.size)
            try { s.receive(pk) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) {
                // A closed socket ends the loop quietly; any other error is a lost link.
                if (socket === s) fail(s, RegStatus.DISCONNECTED)
                return
            }
            if (socket !== s || pk.length < 1) continue
            lastRx = System.currentTimeMillis()
            val len = pk.length
            when (buf[0]) {
                P.CHALLENGE -> send(s, P.auth(norriTec, AppProof.sha256Hex(P.text(buf, len) + password)))
                P.ACK -> if (regStatus != RegStatus.REGISTERED) {
                    loggedInCallsign = P.text(buf, len).trim()
                    setStatus(RegStatus.REGISTERED)
                }
                P.NAK -> { closeSocket(); setStatus(RegStatus.REJECTED); return }
                P.CALL_START -> P.callerOf(buf, len)?.let { lastVoice = lastRx; startCall(it) }
                P.VOICE -> P.callerOf(buf, len)?.let {
                    lastVoice = lastRx
                    startCall(it)
                    onVoiceFrame?.invoke(buf.copyOfRange(9, len))
                }
                P.CALL_END -> endCall()
            }
        }
    }

    private fun startCall(c: P.CallerInfo) {
        if (c != caller) { caller = c; onCallerInfo?.invoke(c) }
    }

    private fun fail(s: DatagramSocket, status: RegStatus) {
        if (socket === s) closeSocket()
        endCall()
        setStatus(status)
        onConnectionDead?.invoke()
    }
}
