/*
 * Checks the radio-user lookup database in two ways: rows read from bundled assets, and a sync
 * started from the main screen against a local user_server.py process. The server's base URL is
 * fixed once per class, before UserDatabase first reads it. Each test loads the cache and waits on
 * UserDatabase.loaded before any lookup. The sync test then compares the counts the screen reports
 * after a full download with those after a public-list fallback.
 */
package com.norritec.gateway.data

import com.norritec.gateway.MainActivity
import com.norritec.gateway.TestHost
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserDatabaseTest {
    private val ctx = RuntimeEnvironment.getApplication()

    companion object {
        /** The setting is read once, when UserDatabase is first used. */
        @JvmStatic @BeforeClass fun pointAtStub() { TestHost.pointAtFreePort("norritec.users.base", "") }
    }

    @After fun tearDown() = TestHost.stopStubs()

    /**
     * Loading does not finish inside the call. waitFor runs the main looper until the loaded flag
     * is set.
     */
    private fun loaded() {
        UserDatabase.loadFromCache(ctx)
        TestHost.waitFor("user database") { UserDatabase.loaded }
    }

    @Test fun lookupsFindAssetRows() {
        loaded()
        val byId = UserDatabase.lookupById(5101002)!!
        assertEquals("YC1DEF", byId.callsign)
        assertEquals("Indonesia", byId.country)
        assertEquals("Bandung", byId.city)
        // The callsign is given with surrounding spaces and in lower case, yet it still matches.
        // Lookup therefore trims the input and ignores case.
        assertEquals(5102001, UserDatabase.lookupByCallsign(" jz09xyz ")!!.radioId)
        assertNull(UserDatabase.lookupById(999))
        assertNull(UserDatabase.lookupByCallsign("NOPE"))
        assertEquals(5, UserDatabase.assetRecordCount)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The search field also accepts a numeric DMR ID, not only a callsign.
        TestHost.field(activity, "Callsign / DMR ID").setText("5101001")
        TestHost.click(activity, "Cari")
        assertTrue(TestHost.screenText(activity.window.decorView).contains("YB0ABC (5101001) Budi Santoso, Jakarta DKI Jakarta, Indonesia"))
    }

    /** Sync from the main screen: first the full list through the secure pair, then the public CSV after the pair refuses. */
    @Test fun syncFromMainScreenReportsChanges() {
        val dir = File(ctx.cacheDir, "srv").apply { mkdirs() }
        // The header includes a trailing lower-case group column, which each row leaves empty.
        val head = "RADIO_ID,CALLSIGN,FIRST_NAME,LAST_NAME,CITY,STATE,COUNTRY,group\n"
        File(dir, "full.csv").writeText(head + "3100001,K1AAA,Ann,Lee,Boston,MA,US,\n3100002,K1BBB,Bob,Ray,Salem,MA,US,\n3100003,K1CCC,Cy,Fox,Lynn,MA,US,\n")
        // Compared with full.csv, the public list changes the first row's state from MA to NH and
        // leaves out the third row. The second sync should therefore report 0 new, 1 updated, 1
        // deleted and a total of 2.
        File(dir, "pub.csv").writeText(head + "3100001,K1AAA,Ann,Lee,Boston,NH,US,\n3100002,K1BBB,Bob,Ray,Salem,MA,US,\n")
        // The server listens on the port reserved in pointAtStub. Its account line,
        // 2000000:pc00ca, must match the ID and password stored below for the full list to be
        // served.
        TestHost.startStub("user_server.py", "--port", "${TestHost.portOf("norritec.users.base")}",
            "--public", "$dir/pub.csv", "--full", "$dir/full.csv", "--account", "2000000:pc00ca")
        // Only the stored account matters for sync; the channel is never connected in this test.
        TestHost.storeChannels(ctx, listOf(Triple("PARROT", 9, 51990)), Triple("PC00CA", "pc00ca", 2000000))
        loaded()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        TestHost.click(activity, "Sync")
        TestHost.waitFor("secure sync") { TestHost.screenText(activity.window.decorView).contains("Selesai") }
        val first = TestHost.screenText(activity.window.decorView)
        // Starting from an empty user table, all three rows of full.csv count as new.
        assertTrue(first, first.contains("3 baru, 0 diperbarui, 0 dihapus. Total 3 data. (Data lengkap -- akun PC00CA.)"))
        assertEquals("K1CCC", UserDatabase.lookupById(3100003)!!.callsign)

        // A wrong password makes the server refuse the full list. The screen then falls back to
        // the public CSV and reports why.
        ChannelRepository.updateProfile(0, UserProfile("PC00CA", "salah", 2000000))
        TestHost.click(activity, "Sync")
        TestHost.waitFor("public sync") { TestHost.screenText(activity.window.decorView).contains("Data publik") }
        val second = TestHost.screenText(activity.window.decorView)
        assertTrue(second, second.contains("0 baru, 1 diperbarui, 1 dihapus. Total 2 data. (Data publik -- data lengkap gagal: password salah)"))
        assertEquals("NH", UserDatabase.lookupById(3100001)!!.state)
        assertNull(UserDatabase.lookupById(3100003))
    }
}
