package cyveto.app

import android.widget.Button
import android.widget.TableLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun close() = controller.pause().stop().destroy().let { }

    @Test
    fun startShowsUdpTableAndLogButton() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        waitFor { udpTable.childCount == 8 }
        assertEquals(
            listOf("Frequency:|", "PI-Code:|", "Signal:|", "PS-Info:|", "City (ITU):|", "Distance:|", "ERP (Pol):|", "Azimuth:|"),
            rows(udpTable)
        )
        assertEquals("MAN\nLOG", activity.findViewById<Button>(R.id.logToggleButton).text.toString())
    }
}
