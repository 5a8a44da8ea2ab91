/*
 * Stand-in for the usb-serial library's CDC-ACM driver (see UsbSerialDriver.kt), written for this
 * project from the USB CDC class rules: line coding and RTS/DTR by class requests on the
 * communication interface, DSR and CD from the SERIAL_STATE notifications on its interrupt
 * endpoint. CDC-ACM reports no CTS.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {

    override val ports: List<UsbSerialPort> = listOf(Port())

    companion object {
        const val SUBCLASS_ACM = 2
        private const val REQUEST_TYPE_CLASS_OUT = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val SERIAL_STATE = 0x20
        private const val STATE_DCD = 0x01
        private const val STATE_DSR = 0x02
    }

    private inner class Port : UsbSerialPort {
        private var conn: UsbDeviceConnection? = null
        private var comm: UsbInterface? = null
        private var data: UsbInterface? = null
        private var reader: Thread? = null
        @Volatile private var state = 0
        private var rtsOn = false
        private var dtrOn = false

        override fun open(connection: UsbDeviceConnection) {
            if (conn != null) throw IOException("Port sudah terbuka")
            val ifs = (0 until device.interfaceCount).map { device.getInterface(it) }
            val c = ifs.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM && it.interfaceSubclass == SUBCLASS_ACM }
                ?: throw IOException("Tidak ada interface CDC-ACM")
            if (!connection.claimInterface(c, true)) throw IOException("Interface kontrol tidak bisa diklaim")
            data = ifs.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
                ?.also { connection.claimInterface(it, true) }
            conn = connection; comm = c
            val notify = (0 until c.endpointCount).map { c.getEndpoint(it) }
                .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_INT && it.direction == UsbConstants.USB_DIR_IN }
            val req = notify?.let { ep -> UsbRequest().takeIf { it.initialize(connection, ep) } }
            if (req != null) reader = Thread({ readState(connection, req) }, "usb-acm-state")
                .apply { isDaemon = true; start() }
        }

        /** Waits for SERIAL_STATE notifications until the port closes. */
        private fun readState(connection: UsbDeviceConnection, req: UsbRequest) {
            try {
                val buf = ByteBuffer.allocate(10)
                while (conn === connection) {
                    buf.clear()
                    if (!req.queue(buf)) break
                    if (connection.requestWait() !== req || conn !== connection) break
                    val b = buf.array()
                    if (buf.position() >= 10 && b[1].toInt() == SERIAL_STATE) state = b[8].toInt() and 0xFF
                }
            } catch (_: Exception) {
            } finally { req.close() }
        }

        override fun close() {
            val c = conn ?: return
            conn = null
            comm?.let { c.releaseInterface(it) }
            data?.let { c.releaseInterface(it) }
            c.close()
            reader?.interrupt(); reader = null
            state = 0
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val stop = when (stopBits) { 1 -> 0; 3 -> 1; else -> 2 }   // 3 stands for 1.5 stop bits
            val coding = ByteBuffer.allocate(7).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putInt(baudRate).put(stop.toByte()).put(parity.toByte()).put(dataBits.toByte()).array()
            control(SET_LINE_CODING, 0, coding)
        }

        override var rts: Boolean
            get() = rtsOn
            set(v) { rtsOn = v; lines() }
        override var dtr: Boolean
            get() = dtrOn
            set(v) { dtrOn = v; lines() }

        override val cts: Boolean
            get() = throw UnsupportedOperationException("CDC-ACM tidak melaporkan CTS")
        override val dsr: Boolean get() = openState() and STATE_DSR != 0
        override val cd: Boolean get() = openState() and STATE_DCD != 0

        private fun openState(): Int {
            if (conn == null) throw IOException("Port tertutup")
            return state
        }

        private fun lines() = control(SET_CONTROL_LINE_STATE, (if (dtrOn) 1 else 0) or (if (rtsOn) 2 else 0), null)

        private fun control(request: Int, value: Int, buf: ByteArray?) {
            val c = conn ?: throw IOException("Port tertutup")
            val r = c.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, comm!!.id, buf, buf?.size ?: 0, 5000)
            if (r < 0) throw IOException("Kontrol USB gagal ($request)")
        }
    }
}
