/*
 * Tests SerialLink, which opens a USB serial adapter, keys PTT and reads the COS pins. The first
 * test runs with no adapter attached; the second uses TestHost's simulated CDC-ACM device and
 * injects SERIAL_STATE notifications into it. Because the CDC-ACM driver cannot report CTS, one
 * CTS read turns every COS read into null until the port is closed and opened again.
 */
package com.norritec.gateway.hw

import com.norritec.gateway.RecordingUsbManager
import com.norritec.gateway.TestHost
import com.norritec.gateway.data.GatewaySettings.CosPin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The shadow records the opened connection, and TestHost.serialState writes its notification into
 * that connection.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class SerialLinkTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun noAdapterIsReported() {
        val link = SerialLink(ctx)
        // An empty key asks for any adapter. With none attached, open fails and sets lastError.
        assertFalse(link.open(""))
        assertEquals("Interface USB-COM tidak ditemukan", link.lastError)
        assertFalse(link.setPtt(true, true))
        assertNull(link.readCos(CosPin.DSR))
    }

    /** CDC-ACM has no CTS: the first CTS read marks COS unreadable until the port is reopened. */
    @Test fun cdcAdapterKeysAndReadsCarrier() {
        val dev = TestHost.attachCdcDevice(ctx)
        val link = SerialLink(ctx)
        // The key has the form vendor:product:path. The path here differs from the attached
        // device's /dev/bus/usb/001/002, yet the device with the same vendor and product IDs is
        // still chosen.
        assertTrue(link.open("1234:5678:/dev/bus/usb/001/009"))       // same model, other socket
        assertEquals(dev, link.device)
        assertEquals("CdcAcm", SerialLink.chipName(SerialLink.findDrivers(ctx).single()))
        assertTrue(link.setPtt(true, true))
        TestHost.serialState(0x01)
        // The notification is read on the driver's own thread, so the test polls until the DCD
        // bit, 0x01, shows up.
        TestHost.waitFor("carrier") { link.readCos(CosPin.CD) == true }
        // The DSR bit, 0x02, is clear in 0x01, so DSR reads false rather than null.
        assertEquals(false, link.readCos(CosPin.DSR))

        assertNull(link.readCos(CosPin.CTS))
        assertEquals("Chip ini tidak bisa membaca pin COS -- pakai VOX", link.lastError)
        assertNull(link.readCos(CosPin.CD))
        link.close()
        assertFalse(link.isOpen)
        // Reopening clears the unreadable mark, and the closed port's state was reset to 0, so CD
        // reads false.
        assertTrue(link.open(""))
        assertEquals(false, link.readCos(CosPin.CD))                   // readable again, no carrier yet
        link.close()
    }
}
