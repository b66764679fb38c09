/*
 * Tests TxDataFetcher's lookup against StubServer: which transmitter wins for a PI, PS and
 * position, when the lookup gives null, and that the continuous loop keeps asking. fetch waits a
 * second before each call, so the fetcher's rate limit never turns a lookup into null.
 */
package cyveto.app

import cyveto.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

// TxDataFetcher keeps its state for the whole run: each lookup first waits out its one-second
// interval; only the Sporadic-E test, of all tests, looks up above latitude 20, where the status is
// asked (and then cached for five minutes), and every other lookup is within 500 km, where it
// doesn't count; 107.7 and 95.5 are asked by the continuous fetches alone, as each frequency is cached.
@RunWith(RobolectricTestRunner::class)
class TxDataFetcherTest {
    private val server = StubServer(File("target"), europe = "14.2 MHz").apply { pointAppHere() }

    @After
    fun close() = server.close()

    private fun fetch(freq: Double, pi: String, ps: String, lat: Double = 10.0) = runBlocking {
        Thread.sleep(1001)
        // !! turns an unexpected null into a test failure.
        TxDataFetcher.fetchTx(freq, pi, ps, lat, 10.0)!!
    }

    @Test
    fun exactPiBeatsPiregExtraAndOtherPsAndTheNearerWins() {
        // The lower-case PI still finds the exact match, id 101 at 55 km, and not a match by PI
        // region.
        val tx = fetch(88.5, "a101", "Alpha FM")
        assertEquals(listOf("101", "55", "false"), listOf(tx.id, tx.distance, tx.reg.toString()))
    }

    @Test
    fun piregFindsWhenNoPiMatchesAndMissingErpShowsQuestionMark() {
        val tx = fetch(88.5, "B2FF", "Beta")
        // Without an exact PI match the lookup falls back to the PI region and sets reg; a
        // transmitter without an ERP shows ?.
        assertEquals(listOf("201", "?", "true"), listOf(tx.id, tx.erp, tx.reg.toString()))
    }

    @Test
    fun emptyPiOrPsLowFrequencyAndCallsWithinASecondGiveNull() = runBlocking {
        Thread.sleep(1001)
        assertNull(TxDataFetcher.fetchTx(88.5, " ", "ALPHA FM", 10.0, 10.0))
        assertNull(TxDataFetcher.fetchTx(88.5, "A101", "", 10.0, 10.0))
        // A blank PI, an empty PS or 86.9 MHz give null without using up the one-second interval,
        // since the call right after them still succeeds.
        assertNull(TxDataFetcher.fetchTx(86.9, "A101", "ALPHA FM", 10.0, 10.0))
        assertNotNull(TxDataFetcher.fetchTx(88.5, "A101", "ALPHA FM", 10.0, 10.0))
        // Asked again at once, the same lookup gives null.
        assertNull(TxDataFetcher.fetchTx(88.5, "A101", "ALPHA FM", 10.0, 10.0))
    }

    @Test
    fun sporadicEScoresStationsBeyond500KmByTheirDistanceFrom1500Km() {
        val tx = fetch(99.9, "E501", "Echo", lat = 45.0)
        // At latitude 45 the status is fetched from /muf, and transmitter 502 wins, shown 1451 km
        // away.
        assertEquals(listOf("502", "1451"), listOf(tx.id, tx.distance))
        assertTrue("/muf" in server.requests)
    }

    @Test
    fun continuousFetchLooksUpEverySecondAndLogsEachResult() = runBlocking {
        withTimeoutOrNull(4000) {
            // continuousFetch never returns by itself; the timeout cancels it after four seconds.
            TxDataFetcher.continuousFetch({ 107.7 }, { "C701" }, { "Cont" }, { 10.0 }, { 10.0 })
        }
        val results = ShadowLog.getLogsForTag("TxDataFetcher").count { it.msg.startsWith("Ergebnis: ") && "id=701" in it.msg }
        assertTrue("$results results", results >= 2)
        // Several results but only one request: the frequency is cached after the first answer.
        assertEquals(listOf("/api/?freq=107.7"), server.requests) // each frequency is asked once, then cached
    }

    @Test
    fun aFailedLookupGivesNullAndContinuousFetchGoesOn() = runBlocking {
        // This system property sends transmitter list requests to a path that answers 404.
        System.setProperty("cyveto.txListUrl", server.url("/none/")) // answers 404 with no JSON
        withTimeoutOrNull(3500) {
            TxDataFetcher.continuousFetch({ 95.5 }, { "F955" }, { "Fail" }, { 10.0 }, { 10.0 })
        }
        // At least two requests for 95.5 show that a failed lookup is not cached and the loop
        // keeps asking.
        assertTrue(server.requests.toString(), server.requests.count { it == "/none/?freq=95.5" } >= 2)
    }
}
