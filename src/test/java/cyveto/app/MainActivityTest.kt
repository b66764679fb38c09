package cyveto.app

import android.widget.Button
import android.widget.TableLayout
import cyveto.stubs.StubServer
import cyveto.stubs.Tuner
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = StubServer(Files.createTempDirectory("uploads").toFile()).apply { pointAppHere() }
    private val controller = launchMain()
    private val activity get() = controller.get()
    private val udpTable get() = activity.findViewById<TableLayout>(R.id.udpTable)

    @After
    fun close() {
        controller.pause().stop().destroy()
        server.close()
    }

    @Test
    fun startShowsUdpTableAndLogButton() {
        assertEquals(
            listOf("Frequency:|", "PI-Code:|", "Signal:|", "PS-Info:|", "City (ITU):|", "Distance:|", "ERP (Pol):|", "Azimuth:|"),
            rows(udpTable)
        )
        assertEquals("MAN\nLOG", activity.findViewById<Button>(R.id.logToggleButton).text.toString())
    }

    @Test
    fun tunerLinesFillReceiverRowsOrShowTheirError() {
        Tuner.send(tunerLine("88.5", "A101", "ALPHA FM"))
        waitFor { rows(udpTable)[0] == "Frequency:|88.5 MHz" }
        assertEquals(listOf("PI-Code:|A101", "Signal:|45 dBf", "PS-Info:|ALPHA FM"), rows(udpTable).subList(1, 4))
        Tuner.send("a,b,c")
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid UDP data received: a,b,c" }
        Tuner.send(tunerLine("88.5", "A101", "ALPHA FM", date = "someday"))
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Error processing UDP data: ") }
    }

    @Test
    fun lookupShowsTheLikelyTransmitter() {
        gpsFix(10.0, 10.0)
        Thread.sleep(1001) // fetchTx asks at most once a second
        Tuner.send(tunerLine("88.5", "A101", "ALPHA FM"))
        waitFor { rows(udpTable)[4] != "City (ITU):|" }
        assertEquals(listOf("City (ITU):|Alpha (AAA)", "Distance:|55 km", "ERP (Pol):|10.0 kW (H)", "Azimuth:|0°"), rows(udpTable).drop(4))
        assertEquals("101", activity.txId)
    }
}
