/*
 * Stand-in for the usb-serial library's driver API, which no registry here serves: only the members
 * the gateway's SerialLink calls, written for this project. Drivers: CDC-ACM only.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** One USB serial adapter and its ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
