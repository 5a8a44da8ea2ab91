/*
 * Fixed audio format for the audio code, with FRAME_BYTES doubling FRAME_SAMPLES because each
 * PCM16 sample takes two bytes.
 */
package com.norritec.gateway.audio

import java.nio.ByteOrder

/**
 * Konstanta audio DMR/AMBE+2: 8 kHz, PCM 16-bit little-endian, mono, frame 20 ms
 * (160 sampel = 320 byte).
 */
object AudioConstants {
    const val SAMPLE_RATE = 8000
    const val FRAME_MS = 20L
    const val FRAME_SAMPLES = 160
    const val FRAME_BYTES = FRAME_SAMPLES * 2          // 320
    val BYTE_ORDER: ByteOrder = ByteOrder.LITTLE_ENDIAN
}
