/*
 * Drives the whole gateway in Robolectric against a local Python DMR server process started by
 * TestHost. The first test raises carrier detect on a simulated CDC-ACM radio adapter and follows
 * the over through the server's parrot channel, then back to the radio as playback. It then covers
 * the test PTT and disconnect buttons. The second test does the same uplink with the VOX trigger,
 * driven only by microphone level. Both tests read GatewayState, which the running service
 * updates, and use TestHost.waitFor so that main-looper work runs while they poll.
 */
package com.norritec.gateway

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.norritec.gateway.data.GatewaySettings
import com.norritec.gateway.service.GatewayService
import com.norritec.gateway.service.GatewayState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The RecordingUsbManager shadow keeps the connection the service opens. TestHost.serialState
 * needs that connection to inject carrier notifications.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class GatewayFlowTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Assertions read what the service publishes through this shared object, never through the
     * service instance itself.
     */
    private val st = GatewayState

    /**
     * Kills every server process started through TestHost, so the next test starts its own on
     * fresh ports.
     */
    @After fun tearDown() = TestHost.stopStubs()

    /** COS over from the radio reaches the parrot channel; its playback keys the radio and shows the caller. */
    @Test fun mainScreenRelaysCosOverThroughServer() {
        // The COS_PIN trigger with COM_RTS output means the serial adapter both starts the uplink
        // and keys the radio for playback.
        val server = TestHost.parrotGateway(ctx, GatewaySettings.Trigger.COS_PIN, GatewaySettings.PttOut.COM_RTS)
        // CD matches bit 0x01 of the SERIAL_STATE byte, the bit that TestHost.serialState(0x01)
        // sets below. It is assigned after parrotGateway, whose GatewaySettings.init call has
        // already run.
        GatewaySettings.cosPin = GatewaySettings.CosPin.CD
        // The adapter has to be attached before the service starts, so that the service finds it
        // when it opens the serial port.
        TestHost.attachCdcDevice(ctx)

        // Setting up the activity only records its startService call. The next lines check which
        // service was requested and create it from that same intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(activity).nextStartedService
        assertEquals(GatewayService::class.java.name, started.component!!.className)
        Robolectric.buildService(GatewayService::class.java, started).create()

        TestHost.waitFor("registration") { st.link == GatewayState.Link.REGISTERED }
        assertEquals("PC00CA", st.loggedCallsign)
        // The hardware text is built from the adapter's manufacturer and product strings, "Test"
        // and "Radio CDC". A non-null RecordingUsbManager.last means the port is really open,
        // which serialState needs.
        TestHost.waitFor("serial port") { st.hwText.startsWith("USB-COM: Test Radio CDC") && RecordingUsbManager.last != null }

        TestHost.serialState(0x01)                       // carrier detect: the radio receives
        TestHost.waitFor("uplink") { st.txToNet }
        // The microphone source sleeps n/8 ms for n samples, for example 20 ms for 160 samples, so
        // it delivers 8 samples per ms in real time. Holding carrier for 600 ms therefore sends
        // about 4800 samples of real audio before the over ends.
        Thread.sleep(600)
        TestHost.serialState(0x00)
        TestHost.waitFor("uplink end") { !st.txToNet }

        // Playback only starts once the over has ended. The parrot channel sends it back, and the
        // service then both shows the caller and keys the radio.
        TestHost.waitFor("playback") { st.caller != null && st.radioKeyed }
        assertEquals("PC00CA", st.caller!!.callsign)
        assertEquals("Contoh Akun", st.caller!!.name)
        // The server's stdout is collected by a reader thread. 2000000 is the DMR ID stored with
        // the account.
        assertTrue(server.output.contains("over from 2000000"))
        val screen = TestHost.screenText(activity.window.decorView)
        assertTrue(screen, screen.contains("Bicara: PC00CA Contoh Akun | Jakarta, DKI Jakarta | Indonesia"))
        assertTrue(screen, screen.contains("Tersambung PARROT sebagai PC00CA"))

        TestHost.waitFor("caller end and unkey") { st.caller == null && !st.radioKeyed }
        // Test PTT keys the radio synchronously inside the click, which is why the assertion needs
        // no wait. It releases on its own later.
        TestHost.click(activity, "Test PTT")
        assertTrue(st.radioKeyed)
        TestHost.waitFor("test PTT release") { !st.radioKeyed }

        // Disconnecting also clears connectEnabled, so the service does not register again until
        // "Sambung ulang" is pressed.
        TestHost.click(activity, "Putus")
        assertEquals(GatewayState.Link.OFF, st.link)
        assertEquals(false, GatewaySettings.connectEnabled)
        TestHost.click(activity, "Sambung ulang")
        TestHost.waitFor("registration again") { st.link == GatewayState.Link.REGISTERED }
    }
}

@RunWith(RobolectricTestRunner::class)
class VoxFlowTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val st = GatewayState

    @After fun tearDown() = TestHost.stopStubs()

    /** In VOX mode loud microphone audio starts the uplink and silence ends it after the hang time. */
    @Test fun voxOverReachesServer() {
        // No USB device is attached and PTT output is NONE, so the microphone level is the only
        // thing that can start the uplink.
        val server = TestHost.parrotGateway(ctx, GatewaySettings.Trigger.VOX, GatewaySettings.PttOut.NONE)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Built without an intent, because this test does not check how the activity starts the
        // service.
        Robolectric.buildService(GatewayService::class.java).create()
        TestHost.waitFor("registration") { st.link == GatewayState.Link.REGISTERED }

        // The source now writes a square wave of ±30000 that flips every 8 samples. At 8 samples
        // per ms that is a 16-sample period, or 500 Hz.
        TestHost.loud = true
        TestHost.waitFor("VOX uplink") { st.txToNet }
        Thread.sleep(500)
        TestHost.loud = false
        // Once the source is silent, the uplink only ends after the VOX hang time. The 15 s
        // waitFor default leaves room for it.
        TestHost.waitFor("VOX hang end") { !st.txToNet }
        // The server logs the finished over with the sender's DMR ID, but only some time after the
        // uplink flag drops, so this is polled as well.
        TestHost.waitFor("over at server") { server.output.contains("over from 2000000") }
    }
}
