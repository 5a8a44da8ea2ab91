/*
 * Runs NorritecBridgeClient against a local dmr_server.py process over real UDP and in real time.
 * A Watch wraps each client and records its status, caller, voice-frame and dead-link callbacks
 * into thread-safe lists, which the tests poll. The tests cover login and relay between two
 * clients, a refused password, a socket that never replies, and a server killed after login. Each
 * dead-link case is bounded by the client's own timeout constants plus a margin.
 */
package com.norritec.gateway.protocol

import com.norritec.gateway.TestHost
import com.norritec.gateway.protocol.NorritecBridgeClient.RegStatus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The client against the stand-in server, in real time (no Android involved). */
class BridgeClientTest {
    /**
     * Stops the server processes, including any that a test did not stop itself.
     */
    @After fun tearDown() = TestHost.stopStubs()

    /**
     * Callbacks arrive on the clients' threads, hence the copy-on-write lists and a latch that
     * counts down on the first dead-link report.
     */
    private class Watch(val c: NorritecBridgeClient) {
        val statuses = CopyOnWriteArrayList<RegStatus>()
        val callers = CopyOnWriteArrayList<NorritecBridgeProtocol.CallerInfo?>()
        val frames = CopyOnWriteArrayList<ByteArray>()
        val dead = CountDownLatch(1)
        init {
            c.onStatusChange = { statuses += it }
            c.onCallerInfo = { callers += it }
            c.onVoiceFrame = { frames += it }
            c.onConnectionDead = { dead.countDown() }
        }
        // Polls every 10 ms until the deadline. On failure, the check message includes the
        // statuses seen so far.
        fun until(what: String, ms: Long = 8000, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what $statuses" }; Thread.sleep(10) }
        }
    }

    /**
     * Each account is given as DMR ID:password:callsign, and two are registered so that two
     * clients can log in at once.
     */
    private val accounts = arrayOf("--account", "2000000:pc00ca:PC00CA", "--account", "5101001:rahasia:YB0ABC")

    @Test fun loginAndRelayBetweenGateways() {
        val port = TestHost.startStub("dmr_server.py", "--channel", "0:555", *accounts).ports[0]
        val a = Watch(NorritecBridgeClient("127.0.0.1", port, 2000000, "pc00ca", "diva-and-gtw-v1.0"))
        val b = Watch(NorritecBridgeClient("127.0.0.1", port, 5101001, "rahasia", "diva-and-gtw-v1.0"))
        a.c.connect(); b.c.connect()
        a.until("login") { a.c.regStatus == RegStatus.REGISTERED && b.c.regStatus == RegStatus.REGISTERED }
        // This expects exactly three status changes, in this order, with nothing in between.
        assertEquals(listOf(RegStatus.CONNECTING, RegStatus.LOGIN_PENDING, RegStatus.REGISTERED), a.statuses)
        assertEquals("PC00CA", a.c.loggedInCallsign)

        val pcm = ByteArray(320) { it.toByte() }
        a.c.sendPttOn(); a.c.sendVoiceFrame(pcm); a.c.sendPttOff()
        // The receiver gets caller info when the over starts and null when it ends, so two entries
        // mean the call is complete.
        b.until("call end") { b.callers.size == 2 }
        // The caller info carries the sender's ID and the channel's talk group, 555.
        assertEquals(listOf(NorritecBridgeProtocol.CallerInfo(2000000, 555), null), b.callers)
        assertArrayEquals(pcm, b.frames.single())
        // The sender receives no caller info for its own over.
        assertTrue(a.callers.isEmpty())

        a.c.disconnect()
        assertEquals(RegStatus.DISCONNECTED, a.c.regStatus)
        // A frame sent after disconnect must not reach b. The sleep gives a stray frame time to
        // arrive before the count is checked.
        a.c.sendVoiceFrame(pcm)                                // not sent once disconnected
        Thread.sleep(200)
        assertEquals(1, b.frames.size)
        b.c.disconnect()
    }

    @Test fun wrongPasswordIsRejectedWithoutRetry() {
        val port = TestHost.startStub("dmr_server.py", "--channel", "0:555", *accounts).ports[0]
        val w = Watch(NorritecBridgeClient("127.0.0.1", port, 2000000, "salah", "diva-and-gtw-v1.0"))
        w.c.connect()
        w.until("refusal") { w.c.regStatus == RegStatus.REJECTED }
        assertNull(w.c.loggedInCallsign)
        // After a refusal the latch still stands at 1, so a rejected login is never reported as a
        // dead link.
        assertEquals(1L, w.dead.count)
    }

    @Test fun silentServerGivesNoReplyAndDeadLink() {
        // A socket that is bound but never read from, so the login request gets no answer.
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { silent ->
            val w = Watch(NorritecBridgeClient("127.0.0.1", silent.localPort, 2000000, "pc00ca", "t"))
            w.c.connect()
            // This waits for the login timeout plus 3 s of margin. The status then has to be
            // NO_REPLY rather than DISCONNECTED.
            assertTrue(w.dead.await(NorritecBridgeClient.LOGIN_TIMEOUT_MS + 3000, TimeUnit.MILLISECONDS))
            assertEquals(RegStatus.NO_REPLY, w.c.regStatus)
        }
    }

    @Test fun lostServerReportsDeadLink() {
        val stub = TestHost.startStub("dmr_server.py", "--channel", "0:555", *accounts)
        val w = Watch(NorritecBridgeClient("127.0.0.1", stub.ports[0], 2000000, "pc00ca", "t"))
        w.c.connect()
        w.until("login") { w.c.regStatus == RegStatus.REGISTERED }
        // Killing the server after login means keepalives go unanswered. The dead link is expected
        // within one keepalive interval plus 4 s.
        TestHost.stopStubs()
        assertTrue(w.dead.await(NorritecBridgeClient.KEEPALIVE_MS + 4000, TimeUnit.MILLISECONDS))
        assertEquals(RegStatus.DISCONNECTED, w.c.regStatus)
    }
}
