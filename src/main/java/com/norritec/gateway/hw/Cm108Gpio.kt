/*
 * Drives a PTT output pin and samples a COS input bit on a USB sound card through HID class
 * control transfers. open() takes the first device from UsbHelper.findCm108, gets permission and
 * claims its HID interface. setPtt and readInput then use that claimed connection until close()
 * releases it. All public methods are synchronized on the instance. The cached output bits and
 * mask persist between setPtt calls, so only the requested pin changes. A failed PTT write closes
 * the device, and open() must then be called again.
 */
package com.norritec.gateway.hw

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface

/**
 * Kontrol GPIO "native" (C-Media CM108/CM119) lewat control transfer HID:
 * satu bit GPIO untuk PTT, dan pembacaan bit input untuk COS.
 */
class Cm108Gpio(private val ctx: Context) {

    /**
     * Set together with intf by open() and cleared together by close(); isOpen and every transfer
     * method check conn first.
     */
    private var conn: UsbDeviceConnection? = null
    private var intf: UsbInterface? = null

    @Volatile var device: UsbDevice? = null
        private set

    /**
     * outState holds the GPO data bits last written successfully, and outMask the bits configured
     * as outputs; while open, the mask only grows as new pins are keyed.
     */
    private var outState = 0
    private var outMask = 0

    /** Pesan hasil terakhir: tampilkan alasan kegagalan, bukan diam saja. */
    @Volatile
    var lastError: String = ""
        private set

    val isOpen: Boolean get() = conn != null

    @Synchronized
    fun open(): Boolean {
        if (conn != null) return true
        val dev = UsbHelper.findCm108(ctx).firstOrNull()
        if (dev == null) { lastError = "Soundcard CM108/CM119 tidak ditemukan"; return false }
        if (!UsbHelper.ensurePermission(ctx, dev)) { lastError = "Menunggu izin USB"; return false }
        val hid = (0 until dev.interfaceCount).map { dev.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
        if (hid == null) { lastError = "CM108 tanpa antarmuka HID"; return false }
        val c = UsbHelper.manager(ctx).openDevice(dev)
        if (c == null) { lastError = "Gagal membuka CM108"; return false }
        // Forcing the claim asks the system to detach its own driver from the HID interface; on
        // refusal the connection is closed so no handle is left open.
        if (!c.claimInterface(hid, true)) {
            // sebagian firmware menolak ambil-alih antarmuka HID
            c.close()
            lastError = "HID CM108 dipakai sistem (firmware menolak) -- pakai USB-COM/VOX"
            return false
        }
        conn = c; intf = hid; device = dev
        // Both caches restart at zero on each new claim, so the first setPtt always sends a
        // transfer because its mask differs.
        outState = 0; outMask = 0
        lastError = ""
        return true
    }

    @Synchronized
    fun close() {
        val c = conn ?: return
        // Every pin used so far is driven low before release so the transmitter is not left keyed;
        // errors are ignored so release and close still run.
        try { writeGpio(0, outMask) } catch (e: Exception) {}
        try { intf?.let { c.releaseInterface(it) } } catch (e: Exception) {}
        try { c.close() } catch (e: Exception) {}
        conn = null; intf = null; device = null
    }

    /** SET_REPORT(Output,0): [0][data GPO][ioMask][0]  (format CM108) */
    private fun writeGpio(data: Int, mask: Int): Boolean {
        val c = conn ?: return false
        val i = intf ?: return false
        val buf = byteArrayOf(0x00, (data and 0xFF).toByte(), (mask and 0xFF).toByte(), 0x00)
        val r = c.controlTransfer(0x21, 0x09, 0x0200, i.id, buf, buf.size, 500)
        return r >= 0
    }

    /** Kunci/lepas PTT pada bit GPIO [gpio] (1..8); pin lain tak disentuh. */
    @Synchronized
    fun setPtt(gpio: Int, keyed: Boolean): Boolean {
        if (conn == null) return false
        // gpio is clamped to 1..8, so gpio 3 gives bit 0x04 and gpio 0 gives 0x01; keying gpio 3
        // from zero caches writes data 0x04 with mask 0x04, and unkeying writes data 0x00 with
        // mask 0x04.
        val bit = 1 shl ((gpio.coerceIn(1, 8)) - 1)
        val newMask = outMask or bit
        val newData = if (keyed) outState or bit else outState and bit.inv()
        // An unchanged state sends no transfer and still succeeds, so repeating the same request
        // is cheap.
        if (newData == outState && newMask == outMask) return true
        if (writeGpio(newData, newMask)) { outState = newData; outMask = newMask; return true }
        // A failed write leaves the caches as they were and closes the device, so isOpen turns
        // false.
        lastError = "PTT CM108 gagal ditulis"; close(); return false
    }

    /**
     * Baca status satu bit dari laporan input HID (Input Report, type 1)
     * untuk COS. Mengembalikan state tinggi/rendah, atau null bila gagal baca.
     */
    @Synchronized
    fun readInput(bit: Int): Boolean? {
        val c = conn ?: return null
        val i = intf ?: return null
        val buf = ByteArray(4)
        // GET_REPORT(Input, 0) : IN class, USBHID_GET_REPORT, wValue = 0x0100
        val r = c.controlTransfer(0xA1, 0x01, 0x0100, i.id, buf, buf.size, 200)
        if (r < 1) { lastError = "Baca COS CM108 gagal"; return null }
        // Only the first report byte is tested, with bit clamped to 0..7: bit 1 tests 0x02 and bit
        // 9 tests 0x80. A failed read keeps the device open.
        return (buf[0].toInt() and (1 shl bit.coerceIn(0, 7))) != 0
    }
}
