/*
 * Tests Updater's check and download over HTTPS against update_server.py, driven from the main
 * screen's buttons, and its version comparison. The base URL is fixed before Updater first reads
 * it. The server is started with a TLS directory, whose certificate is then installed as the
 * default HTTPS trust. The test restarts the server on the same port with a new version and a bad
 * checksum, so that the download ends in ERROR.
 */
package com.norritec.gateway.service

import com.norritec.gateway.MainActivity
import com.norritec.gateway.TestHost
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    companion object {
        /** The setting is read once, when Updater is first used. The stand-in serves HTTPS. */
        @JvmStatic @BeforeClass fun pointAtStub() { TestHost.pointAtFreePort("norritec.update.base", "/norritec/", "https") }
        /**
         * A single directory, created once, is handed to both server runs in the download test.
         */
        val tlsDir: File = Files.createTempDirectory("update-tls").toFile()

        /** Trusts the stand-in's self-signed certificate, as a device would with its CA installed. */
        fun trustStub() {
            // load(null, null) creates an empty keystore, so the only trusted certificate is the
            // one added next.
            val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            // cert.pem is read only after startStub has returned, that is, after the server
            // printed its listening line.
            keys.setCertificateEntry("stub", File(tlsDir, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            // This replaces the default socket factory for every HttpsURLConnection created
            // afterwards in this JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        }
    }

    @After fun tearDown() = TestHost.stopStubs()

    /** Check, download and a damaged download over HTTPS, from the main screen's buttons. */
    @Test fun checkDownloadAndWrongChecksum() {
        // The port comes from the URL reserved in pointAtStub, so the server listens where Updater
        // will connect.
        val port = TestHost.portOf("norritec.update.base")
        TestHost.startStub("update_server.py", "--port", "$port", "--version", "9.9.9", "--tls", tlsDir.path)
        trustStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        TestHost.click(activity, "Periksa")
        TestHost.waitFor("check") { Updater.state == Updater.State.AVAILABLE }
        assertEquals("9.9.9", Updater.latest!!.version)
        assertEquals("Versi 9.9.9: perbaikan koneksi", Updater.latest!!.notes)
        TestHost.click(activity, "Unduh")
        TestHost.waitFor("download") { Updater.state == Updater.State.READY }
        assertTrue(TestHost.screenText(activity.window.decorView).contains("READY: v9.9.9 siap dipasang"))

        TestHost.stopStubs()
        // The same port and TLS directory are reused, and --bad-sha makes the served checksum
        // wrong for the file.
        TestHost.startStub("update_server.py", "--port", "$port", "--version", "9.9.10", "--bad-sha", "--tls", tlsDir.path)
        TestHost.click(activity, "Periksa")
        // The version is part of the condition because state alone could match the earlier
        // download's state.
        TestHost.waitFor("second check") { Updater.latest?.version == "9.9.10" && Updater.state == Updater.State.AVAILABLE }
        TestHost.click(activity, "Unduh")
        TestHost.waitFor("damaged download") { Updater.state == Updater.State.ERROR }
        // The message is also used as the assertion text, so a failure shows what Updater
        // reported.
        assertTrue(Updater.message, Updater.message.contains("sha256 tidak cocok"))
    }

    @Test fun versionOrder() {
        // A trailing letter counts as part of the version, so 9.2.3 is newer than 9.2.2n.
        assertTrue(Updater.newer("9.2.3", "9.2.2n"))
        // A letter suffix makes a version newer than the same version without it.
        assertTrue(Updater.newer("9.2.3a", "9.2.3"))
        // A trailing .0 does not make a version newer.
        assertTrue(!Updater.newer("9.2.3.0", "9.2.3"))
        // Parts are compared as numbers: 10 is greater than 9 even though "10" sorts before "9" as
        // text.
        assertTrue(Updater.newer("10.0", "9.9.9"))
    }
}
