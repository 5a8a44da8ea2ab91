/*
 * Builds the on-disk user store from CSV and reopens it by tag. The build must strip a byte-order
 * mark and CRLF line ends, drop rows whose RADIO_ID is not a positive number, and keep only the
 * last row for a repeated ID. It must also give null when no row is valid or the RADIO_ID column
 * is missing. Reopening compares the stored tag, and a null tag accepts any file.
 */
package com.norritec.gateway.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UserStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * There are two valid IDs, 10 and 20. The row "bad,x" and the zero-ID row are dropped, and for
     * ID 20 the later row B2 replaces B1.
     */
    private val csv = "\uFEFFCALLSIGN,RADIO_ID,FIRST_NAME\r\nB1,20,Old\r\nA1,10,Ann\r\nbad,x,No\r\nZ0,0,Zero\r\nB2,20,New\r\n"

    @Test fun buildKeepsLastLinePerIdAndReopensByTag() {
        val f = tmp.newFile("users.bin")
        val s = UserStore.build(csv.byteInputStream(), f, "asset:1")!!
        assertEquals("CALLSIGN,RADIO_ID,FIRST_NAME", s.headerLine)
        assertEquals(2, s.size)
        assertEquals("B2,20,New", s.lineById(20))
        assertNull(s.lineById(30))
        assertEquals("A1,10,Ann", s.lineByCallsign("A1") { it.split(",")[0] })
        val lines = mutableListOf<String>(); s.forEachLine { lines += it }
        // The row with ID 10 is listed first, even though the row with ID 20 came earlier in the
        // input.
        assertEquals(listOf("A1,10,Ann", "B2,20,New"), lines)
        s.close()

        assertNull(UserStore.open(f, "asset:2"))
        assertEquals("A1,10,Ann", UserStore.open(f, null)!!.lineById(10))
        assertEquals(2, UserStore.open(f, "asset:1")!!.size)
    }

    @Test fun noValidRowGivesNoStore() {
        // Both a non-numeric ID and a negative one are rejected. The second CSV has no RADIO_ID
        // column at all.
        assertNull(UserStore.build("RADIO_ID,CALLSIGN\nabc,X\n-5,Y\n".byteInputStream(), tmp.newFile(), "t"))
        assertNull(UserStore.build("CALLSIGN,NAME\nX,1\n".byteInputStream(), tmp.newFile(), "t"))
        assertNull(UserStore.open(tmp.newFile("missing.bin").apply { delete() }, null))
    }
}
