/*
 * Stand-in for the usb-serial library's port API (see UsbSerialDriver.kt): one serial port with
 * its modem-control lines.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection

interface UsbSerialPort {
    /** Claims the port's interfaces on an opened device. */
    fun open(connection: UsbDeviceConnection)
    fun close()
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    /** Output lines. */
    var rts: Boolean
    var dtr: Boolean

    /** Input lines; UnsupportedOperationException when the chip cannot report one. */
    val cts: Boolean
    val dsr: Boolean
    val cd: Boolean

    companion object {
        const val PARITY_NONE = 0
    }
}
