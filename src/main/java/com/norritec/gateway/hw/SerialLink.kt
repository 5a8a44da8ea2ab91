/*
 * Keys a transmitter and reads a COS input through the modem-control pins of a USB serial adapter
 * found by the usb-serial library's default prober. open() picks a driver, gets permission and
 * opens its first port with RTS and DTR low. setPtt and readCos then act on that port until
 * close(). The rts and dtr fields mirror the last level written to each pin, so unchanged requests
 * skip the driver. cosUnsupported remembers that the chip cannot report input pins. A failed PTT
 * write or COS read closes the port, after which open() must be called again.
 */
package com.norritec.gateway.hw

import android.content.Context
import android.hardware.usb.UsbDevice
import com.norritec.gateway.data.GatewaySettings
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

/**
 * Pemancar lewat USB-COM. PTT dikunci lewat pin RTS atau DTR;
 * COS dibaca dari pin CTS/DSR/CD bila chip mendukungnya.
 */
class SerialLink(private val ctx: Context) {

    /**
     * Non-null only between a successful open() and close(); isOpen and every pin method depend on
     * it.
     */
    private var port: UsbSerialPort? = null

    @Volatile var device: UsbDevice? = null
        private set

    @Volatile private var rts = false
    @Volatile private var dtr = false

    /** true jika chip tidak bisa membaca pin COS. */
    private var cosUnsupported = false

    val isOpen: Boolean get() = port != null

    /** Pesan error terakhir untuk ditampilkan di UI. */
    @Volatile
    var lastError: String = ""
        private set

    @Synchronized
    fun open(wantKey: String): Boolean {
        if (port != null) return true
        val drivers = findDrivers(ctx)
        // The driver is picked in a fixed order: exact key, then same vid:pid, then any adapter.
        // For example, wantKey "1234:5678:/dev/bus/usb/001/005" still picks an adapter now keyed
        // "1234:5678:/dev/bus/usb/001/009". An empty wantKey goes straight to the first driver.
        val driver = drivers.firstOrNull { wantKey.isNotEmpty() && UsbHelper.key(it.device) == wantKey }
            ?: drivers.firstOrNull { wantKey.isNotEmpty() && sameModel(UsbHelper.key(it.device), wantKey) }
            ?: drivers.firstOrNull()
        if (driver == null) {
            lastError = "Interface USB-COM tidak ditemukan"; return false
        }
        val mgr = UsbHelper.manager(ctx)
        // Without permission a request is left pending and false is returned; open() must be
        // called again after the grant.
        if (!UsbHelper.ensurePermission(ctx, driver.device)) {
            lastError = "Menunggu izin USB"; return false
        }
        val conn = mgr.openDevice(driver.device)
        if (conn == null) {
            lastError = "Gagal membuka perangkat USB"; return false
        }
        return try {
            // Only the driver's first port is used; an exception from ports[0] or p.open lands in
            // the catch below.
            val p = driver.ports[0]
            p.open(conn)
            // A failure to set line parameters does not abort open, since this class only uses the
            // modem-control lines.
            try { p.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE) } catch (e: Exception) { }
            // Caches and real pins both start low, so the first keyed setPtt counts as a change
            // and is written.
            rts = false; dtr = false                          // TX idle
            try { p.rts = false } catch (e: Exception) { }
            try { p.dtr = false } catch (e: Exception) { }
            port = p; device = driver.device
            // A newly opened chip gets a fresh chance to report COS.
            cosUnsupported = false
            lastError = ""
            true
        } catch (e: Exception) {
            // Closing conn keeps a failed open from leaving the device handle open; port stays
            // null, so isOpen stays false.
            try { conn.close() } catch (e2: Exception) { }
            lastError = "USB-COM: ${e.message ?: e.javaClass.simpleName}"
            false
        }
    }

    /** Bandingkan model perangkat lewat vid:pid, abaikan bagian deviceName. */
    private fun sameModel(a: String, b: String): Boolean =
        a.split(":").take(2) == b.split(":").take(2)

    @Synchronized
    fun close() {
        val p = port ?: return
        // Both pins are dropped before closing so the transmitter is unkeyed, and the caches are
        // cleared so a later open starts idle.
        try { p.rts = false } catch (e: Exception) { }
        try { p.dtr = false } catch (e: Exception) { }
        try { p.close() } catch (e: Exception) { }
        port = null; device = null
        rts = false; dtr = false
    }

    @Synchronized
    fun setPtt(useRts: Boolean, keyed: Boolean): Boolean {
        val p = port ?: return false
        return try {
            if (useRts) {
                // Only the pin chosen by useRts is touched, and only when its cached level
                // differs; the cache updates after the driver call, so a throw leaves the old
                // level recorded.
                if (rts != keyed) { p.rts = keyed; rts = keyed }
            } else {
                if (dtr != keyed) { p.dtr = keyed; dtr = keyed }
            }
            true
        } catch (e: Exception) {
            lastError = "PTT USB-COM gagal: ${e.message ?: e.javaClass.simpleName}"
            // Any failure closes the port, so isOpen turns false.
            close(); false
        }
    }

    /**
     * Baca pin COS yang dipilih (CTS/DSR/CD). Mengembalikan state tinggi/rendah,
     * atau null bila tidak bisa dibaca (driver melempar UnsupportedOperationException
     * bila chip tak mendukung pin tersebut).
     */
    @Synchronized
    fun readCos(pin: GatewaySettings.CosPin): Boolean? {
        val p = port ?: return null
        // Once a chip has thrown UnsupportedOperationException, reads return null without touching
        // the port until open() resets the flag.
        if (cosUnsupported) return null
        return try {
            when (pin) {
                GatewaySettings.CosPin.CTS -> p.cts
                GatewaySettings.CosPin.DSR -> p.dsr
                GatewaySettings.CosPin.CD -> p.cd
            }
        } catch (e: UnsupportedOperationException) {
            cosUnsupported = true
            lastError = "Chip ini tidak bisa membaca pin COS -- pakai VOX"
            null
        } catch (e: Exception) {
            lastError = "COS USB-COM gagal: ${e.message ?: e.javaClass.simpleName}"
            close(); null
        }
    }

    /**
     * findDrivers turns prober errors into an empty list, so open() reports no interface found;
     * chipName turns a class named XyzSerialDriver into Xyz.
     */
    companion object {
        fun findDrivers(ctx: Context): List<UsbSerialDriver> = try {
            UsbSerialProber.getDefaultProber().findAllDrivers(UsbHelper.manager(ctx))
        } catch (e: Exception) { emptyList() }

        /** Nama pendek chip (nama kelas driver tanpa akhiran "SerialDriver"). */
        fun chipName(d: UsbSerialDriver): String =
            d.javaClass.simpleName.removeSuffix("SerialDriver")
    }
}
