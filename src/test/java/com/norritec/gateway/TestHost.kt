/*
 * Test helpers: starts the stand-in servers from stubs/, points the app at them the way a user's
 * stored channel and account would, attaches a CDC-ACM USB device and a real-time microphone to
 * Robolectric, and waits while letting the main looper and its clock follow real time.
 */
package com.norritec.gateway

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.norritec.gateway.data.GatewaySettings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowUsbManager
import java.io.File
import java.time.Duration

object TestHost {
    val stubsDir = File(System.getProperty("stubs.dir") ?: "stubs")
    private val running = mutableListOf<Process>()

    /** A stand-in server: its process and the ports it printed, in order. */
    class Stub(val process: Process, val ports: List<Int>, val output: StringBuffer)

    fun startStub(script: String, vararg args: String, listeners: Int = 1): Stub {
        val p = ProcessBuilder(listOf("python3", File(stubsDir, script).path) + args)
            .redirectErrorStream(true).start()
        running += p
        val reader = p.inputStream.bufferedReader()
        val ports = (1..listeners).map {
            val line = reader.readLine() ?: error("$script ended: ${p.waitFor()}")
            Regex("listening 127.0.0.1:(\\d+)").find(line)!!.groupValues[1].toInt()
        }
        val out = StringBuffer()
        Thread { try { reader.forEachLine { out.append(it).append('\n') } } catch (_: java.io.IOException) {} }.apply { isDaemon = true; start() }
        return Stub(p, ports, out)
    }

    /** Points the app setting [property] at a free local port, before the app reads it. */
    fun pointAtFreePort(property: String, path: String, scheme: String = "http") {
        val port = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty(property, "$scheme://127.0.0.1:$port$path")
    }

    fun portOf(property: String): Int = java.net.URL(System.getProperty(property)).port

    fun stopStubs() { running.forEach { it.destroy(); it.waitFor() }; running.clear() }

    /** Stores channels and accounts the way ChannelRepository keeps them; call before it starts. */
    fun storeChannels(ctx: Context, channels: List<Triple<String, Int, Int>>, vararg accounts: Triple<String, String, Int>) {
        val ch = JSONArray()
        channels.forEach { (name, port, tg) ->
            ch.put(JSONObject().put("name", name).put("host", "127.0.0.1").put("port", port).put("tg", tg).put("profile", 0))
        }
        val acc = JSONArray()
        accounts.forEach { (call, pass, id) -> acc.put(JSONObject().put("call", call).put("pass", pass).put("id", id)) }
        ctx.getSharedPreferences("gateway_channels", Context.MODE_PRIVATE).edit()
            .putString("channels_json", ch.toString()).putString("profiles_json", acc.toString()).commit()
    }

    /** Starts the stand-in server with a parrot channel and stores it, its account and the radio settings. */
    fun parrotGateway(ctx: Context, trigger: GatewaySettings.Trigger, pttOut: GatewaySettings.PttOut): Stub {
        val server = startStub("dmr_server.py", "--channel", "0:51990:parrot", "--account", "2000000:pc00ca:PC00CA")
        storeChannels(ctx, listOf(Triple("PARROT", server.ports[0], 51990)), Triple("PC00CA", "pc00ca", 2000000))
        GatewaySettings.init(ctx)
        GatewaySettings.trigger = trigger
        GatewaySettings.pttOut = pttOut
        realTimeMic()
        return server
    }

    /** Microphone input at real speed: silence, or a loud tone while [loud] is true. */
    @Volatile var loud = false
    fun realTimeMic() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(n / 8L)
                for (i in 0 until n) a[off + i] = if (loud) (if (i % 16 < 8) 30000 else -30000).toShort() else 0
                return n
            }
        })
    }

    /** A CDC-ACM adapter (communication interface with notification endpoint, data interface). */
    fun attachCdcDevice(ctx: Context): UsbDevice {
        val comm = UsbInterface(0, 0, "acm", UsbConstants.USB_CLASS_COMM, 2, 1)
        comm.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)))
        val data = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(UsbEndpoint(0x82, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
        val cfg = UsbConfiguration(1, "cfg", 0x80, 50).apply { setInterfaces(arrayOf(comm, data)) }
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 2, 0, 0, "Test", "Radio CDC",
            "1.0", arrayOf(cfg), "1", false, false, false, false, false)
            .build(android.hardware.usb.IUsbSerialReader.Default())
        shadowOf(ctx.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(dev, true)
        return dev
    }

    /** Sends a CDC SERIAL_STATE notification with the given DCD/DSR bits on the last opened device. */
    fun serialState(bits: Int) {
        val conn = RecordingUsbManager.last ?: error("no USB device opened")
        shadowOf(conn).writeIncomingData(byteArrayOf(0xA1.toByte(), 0x20, 0, 0, 0, 0, 2, 0, bits.toByte(), 0))
    }

    /** The text of every TextView on screen, in order. */
    fun screenText(v: View): String = when (v) {
        is ViewGroup -> (0 until v.childCount).map { screenText(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("\n")
        is TextView -> v.text.toString()
        else -> ""
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The text field with the hint [hint] on the activity's screen. */
    fun field(activity: Activity, hint: String) =
        views(activity.window.decorView).filterIsInstance<android.widget.EditText>().first { it.hint == hint }

    /** Clicks the button labelled [label] on the activity's screen. */
    fun click(activity: Activity, label: String) {
        fun find(v: View): Button? = when {
            v is Button && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(activity.window.decorView)!!.performClick()
    }

    /** Waits for [cond], running the main looper and moving its clock on with real time. */
    fun waitFor(what: String, ms: Long = 15000, cond: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms / 20
        while (!cond()) {
            if (left-- < 0) fail("timed out waiting for $what (${com.norritec.gateway.service.GatewayState.linkText})")
            Thread.sleep(20)
            looper.idleFor(Duration.ofMillis(20))
        }
        looper.idle()
    }
}

/** UsbManager shadow that remembers the connection it opened last. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    companion object { @Volatile var last: UsbDeviceConnection? = null }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { last = it }
}
