/*
 * Stand-in for the usb-serial library's prober (see UsbSerialDriver.kt): finds the attached
 * devices that have a CDC-ACM communication interface.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager

class UsbSerialProber private constructor() {

    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.values
            .filter { d ->
                (0 until d.interfaceCount).any {
                    d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_COMM &&
                        d.getInterface(it).interfaceSubclass == CdcAcmSerialDriver.SUBCLASS_ACM
                }
            }
            .sortedBy { it.deviceName }
            .map { CdcAcmSerialDriver(it) }

    companion object {
        private val default = UsbSerialProber()
        fun getDefaultProber(): UsbSerialProber = default
    }
}
