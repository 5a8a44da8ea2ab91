/*
 * Exercises the main screen's account list and radio settings through its widgets, checking what
 * lands in ChannelRepository and GatewaySettings. Text fields are found by hint, spinners by the
 * label shown before them, and buttons by their label, all with TestHost helpers. A value is typed
 * and then committed with the IME done action, the same way a user would confirm it. Spinner
 * changes reach their listeners only when the main looper runs, so the tests wait through
 * TestHost.waitFor before checking them.
 */
package com.norritec.gateway

import android.view.inputmethod.EditorInfo
import android.widget.Spinner
import com.norritec.gateway.data.ChannelRepository
import com.norritec.gateway.data.GatewaySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * JUnit creates a new test-class instance for each test, so every test gets a freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun views() = TestHost.views(activity.window.decorView)
    private fun field(hint: String) = TestHost.field(activity, hint)

    /** The spinner shown under [label]. */
    private fun spinner(label: String): Spinner {
        val all = views()
        return all.drop(all.indexOfFirst { it is android.widget.TextView && it.text == label }).filterIsInstance<Spinner>().first()
    }

    /**
     * Sets the text and then fires the done action. The checks below only hold if the screen
     * stores a field's value on that action.
     */
    private fun enter(hint: String, text: String) = field(hint).run { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }

    @Test fun accountsAddEditDeleteAndRefusal() {
        // Adds MAX_PROFILES - 1 accounts on top of the one that already exists, so the list ends
        // up full. With the limit of 10 named in the refusal message, that is 9 accounts, the last
        // typed as "yb9" and stored upper-cased.
        for (i in 1 until ChannelRepository.MAX_PROFILES) {
            enter("Callsign", "yb$i"); enter("Password", "pw$i"); enter("DMR ID", "510100$i")
            TestHost.click(activity, "Tambah")
        }
        assertEquals(ChannelRepository.MAX_PROFILES, ChannelRepository.profiles.size)
        assertEquals("YB9", ChannelRepository.profiles.last().callsign)
        TestHost.click(activity, "Tambah")
        // An eleventh add is refused with a message on screen, and the list size stays the same.
        assertTrue(TestHost.screenText(activity.window.decorView).contains("Tidak bisa menambah: maksimal 10 akun"))

        val accounts = spinner("Akun")
        // The selection reaches ChannelRepository through the spinner listener, which only runs
        // while waitFor idles the looper.
        accounts.setSelection(3); TestHost.waitFor("selection") { ChannelRepository.activeProfileIndex == 3 }
        assertEquals("YB3", field("Callsign").text.toString())
        enter("Password", "baru"); TestHost.click(activity, "Simpan")
        assertEquals("baru", ChannelRepository.profiles[3].password)
        TestHost.click(activity, "Pakai akun ini untuk channel")
        assertEquals(3, ChannelRepository.channels[0].profileIndex)
        // Deleting the selected account at index 3 also moves channel 0, which used it, back to
        // account 0.
        TestHost.click(activity, "Hapus")
        assertEquals(ChannelRepository.MAX_PROFILES - 1, ChannelRepository.profiles.size)
        assertEquals(0, ChannelRepository.channels[0].profileIndex)
    }

    @Test fun settingsStoreWhatTheServiceReads() {
        // A condition that is always true still idles the main looper once. This lets the
        // spinners' initial selection callbacks run before the test changes them.
        TestHost.waitFor("listeners") { true }
        spinner("Trigger").setSelection(GatewaySettings.Trigger.VOX.ordinal)
        spinner("PTT keluar").setSelection(GatewaySettings.PttOut.CM108.ordinal)
        TestHost.waitFor("trigger") { GatewaySettings.trigger == GatewaySettings.Trigger.VOX }
        assertEquals(GatewaySettings.PttOut.CM108, GatewaySettings.pttOut)
        enter("VOX hang (ms)", "250")
        enter("TOT (detik)", "10")
        enter("EQ tx_bass (dB)", "-5")
        assertEquals(250, GatewaySettings.voxHangMs)
        // The entered 10 is not what gets stored: the assertion expects 30.
        assertEquals(30, GatewaySettings.totSeconds)
        assertEquals(-5, GatewaySettings.eq("tx_bass"))
        // The reset sets the stored EQ value back to 0 and also rewrites the field's text.
        TestHost.click(activity, "Reset EQ")
        assertEquals(0, GatewaySettings.eq("tx_bass"))
        assertEquals("0", field("EQ tx_bass (dB)").text.toString())
    }
}
