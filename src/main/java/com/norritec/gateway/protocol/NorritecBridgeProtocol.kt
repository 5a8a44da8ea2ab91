/*
 * UDP packet format between the gateway and a DMR-ID bridge server. Every packet starts with one
 * type byte; numbers are 32-bit big-endian, text is UTF-8, voice is 16-bit little-endian PCM at
 * 8 kHz, 160 samples (20 ms) per frame.
 *
 *   gateway -> server                      server -> gateway
 *   'L' id, app tag       login            'C' nonce               challenge
 *   'A' id, response      sha256(nonce+pw) 'K' callsign            login accepted
 *   'P' id                keepalive        'N' reason              login refused
 *   'T' id, 1|0           PTT on / off     'O'                     keepalive answer
 *   'V' id, 0, pcm        voice            'H' src, dst            caller starts
 *   'D' id                leaving          'V' src, dst, pcm       voice
 *                                          'E' src, dst            caller ends
 */
package com.norritec.gateway.protocol

import java.nio.ByteBuffer

object NorritecBridgeProtocol {
    const val LOGIN: Byte = 'L'.code.toByte()
    const val CHALLENGE: Byte = 'C'.code.toByte()
    const val AUTH: Byte = 'A'.code.toByte()
    const val ACK: Byte = 'K'.code.toByte()
    const val NAK: Byte = 'N'.code.toByte()
    const val PING: Byte = 'P'.code.toByte()
    const val PONG: Byte = 'O'.code.toByte()
    const val PTT: Byte = 'T'.code.toByte()
    const val VOICE: Byte = 'V'.code.toByte()
    const val CALL_START: Byte = 'H'.code.toByte()
    const val CALL_END: Byte = 'E'.code.toByte()
    const val BYE: Byte = 'D'.code.toByte()

    /** Who is talking: source DMR ID and destination talkgroup. */
    data class CallerInfo(val src: Int, val dst: Int)

    fun login(id: Int, appTag: String): ByteArray = withId(LOGIN, id, appTag.toByteArray(Charsets.UTF_8))
    fun auth(id: Int, response: String): ByteArray = withId(AUTH, id, response.toByteArray(Charsets.UTF_8))
    fun ping(id: Int): ByteArray = withId(PING, id, ByteArray(0))
    fun ptt(id: Int, on: Boolean): ByteArray = withId(PTT, id, byteArrayOf(if (on) 1 else 0))
    fun bye(id: Int): ByteArray = withId(BYE, id, ByteArray(0))
    fun voice(id: Int, pcm: ByteArray): ByteArray =
        ByteBuffer.allocate(9 + pcm.size).put(VOICE).putInt(id).putInt(0).put(pcm).array()

    private fun withId(type: Byte, id: Int, rest: ByteArray): ByteArray =
        ByteBuffer.allocate(5 + rest.size).put(type).putInt(id).put(rest).array()

    /** Text after the type byte ('C', 'K', 'N'). */
    fun text(p: ByteArray, len: Int): String = String(p, 1, len - 1, Charsets.UTF_8)

    /** Source and destination of an 'H', 'E' or 'V' packet, or null when it is too short. */
    fun callerOf(p: ByteArray, len: Int): CallerInfo? {
        if (len < 9) return null
        val b = ByteBuffer.wrap(p, 1, 8)
        return CallerInfo(b.int, b.int)
    }
}
