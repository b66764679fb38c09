/*
 * Robolectric tests of MainActivity against StubServer and Tuner. Each test starts with a fresh
 * screen from launchMain, feeds UDP lines and GPS locations, and checks what the tables, toasts,
 * log file, menu and dialogs then show. Property initializers run in order, so the server exists
 * and the app points at it before the activity launches. close tears down both and resets the
 * night mode.
 */
package cyveto.app

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.Vibrator
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import cyveto.stubs.StubServer
import cyveto.stubs.Tuner
import java.io.File
import java.nio.file.Files
import java.security.Permission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer(Files.createTempDirectory("uploads").toFile()).apply { pointAppHere() }
    /**
     * A var, so a test can destroy the screen and launch a new one.
     */
    private var controller = launchMain()
    private val activity get() = controller.get()
    private val udpTable get() = activity.findViewById<TableLayout>(R.id.udpTable)
    private val button get() = activity.findViewById<Button>(R.id.logToggleButton)
    private val logs get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logs")

    @After
    fun close() {
        controller.pause().stop().destroy()
        server.close()
        // The default night mode is static in AppCompatDelegate, so the theme test's switch would
        // otherwise carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /** The tuner sends a line; returns once the screen shows it. */
    private fun send(line: String) {
        Tuner.send(line)
        // Index 14 of a tuner line is the PS field, which the fourth row shows.
        waitFor { rows(udpTable)[3] == "PS-Info:|" + line.split(",")[14] }
    }

    /**
     * single() fails unless exactly one log file exists, so every write in a test must go to the
     * same file.
     */
    private fun logRows() = logs.listFiles()!!.single().readLines()

    private fun menu(id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        // Idling runs whatever the menu action posted to the main looper before the test checks
        // its result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)

    private fun gpsListeners() = shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners.size

    @Test
    fun startShowsUdpTableAndLogButton() {
        assertEquals(
            listOf("Frequency:|", "PI-Code:|", "Signal:|", "PS-Info:|", "City (ITU):|", "Distance:|", "ERP (Pol):|", "Azimuth:|"),
            rows(udpTable)
        )
        assertEquals("MAN\nLOG", button.text.toString())
    }

    @Test
    fun startWithoutLocationPermissionAsksForItAndAGrantStartsGpsUpdates() {
        // Denied here, so the second screen asks for the permission on start. Granting it and then
        // delivering the result must add exactly one GPS listener.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val other = Robolectric.buildActivity(MainActivity::class.java).setup()
        val asked = shadowOf(other.get()).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        val before = gpsListeners()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        other.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(before + 1, gpsListeners())
        other.pause().stop().destroy()
    }

    @Test
    fun tunerLinesFillReceiverRowsOrShowTheirError() {
        send(tunerLine("88.5", "A101", "ALPHA FM"))
        assertEquals(listOf("Frequency:|88.5 MHz", "PI-Code:|A101", "Signal:|45 dBf"), rows(udpTable).take(3))
        // A line with too few fields gets the invalid-data toast, and one with an unreadable date
        // gets the processing-error toast.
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
        // Waits until the lookup result reaches the city row.
        waitFor { rows(udpTable)[4] != "City (ITU):|" }
        assertEquals(listOf("City (ITU):|Alpha (AAA)", "Distance:|55 km", "ERP (Pol):|10.0 kW (H)", "Azimuth:|0°"), rows(udpTable).drop(4))
        assertEquals("101", activity.txId)
    }

    @Test
    fun gpsFixFillsItsTableWhichTurnsRedAfterFiveSecondsWithoutOne() {
        val gpsTable = activity.findViewById<TableLayout>(R.id.gpsTable)
        // Reads the value cell of the first row, the cell whose colour is checked.
        val colour = { ((gpsTable.getChildAt(0) as TableRow).getChildAt(1) as TextView).currentTextColor }
        gpsFix(12.25, 8.5, 432.567, time = 1_700_000_000_000)
        assertEquals(listOf("Latitude:|12.25", "Longitude:|8.5", "Altitude:|432.57 m", "UTC Time:|2023-11-14 22:13:20"), rows(gpsTable))
        val normal = colour()
        // Real time passes the five seconds, then one second of looper time runs the check that
        // has become due.
        Thread.sleep(5100)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(app.getColor(android.R.color.holo_red_dark), colour())
        // A new GPS location brings the normal colour back.
        gpsFix(12.25, 8.5, 432.567)
        assertEquals(normal, colour())
    }

    @Test
    fun manLogWritesTheLastLineAndAppendsButNeedsData() {
        // With nothing received, a manual write only shows a toast and creates no folder.
        button.performClick()
        assertEquals("No UDP data available!", ShadowToast.getTextOfLatestToast())
        assertFalse(logs.exists())
        send(tunerLine("88.5", "A101", "FIRST"))
        send(tunerLine("101.1", "C301", "SECOND"))
        // Two clicks after two lines write the last line twice, both into one file named after the
        // date and time of day.
        button.performClick()
        button.performClick()
        assertTrue(Regex("""\d{4}-\d\d-\d\dT\d{6}_fm_rds\.csv""").matches(logs.list()!!.single()))
        assertEquals(listOf("\"SECOND\"", "\"SECOND\""), logRows().map { it.split(",")[15] })
    }

    @Test
    fun aLogFileThatFailedToOpenIsOpenedAtTheNextWrite() {
        logs.parentFile!!.mkdirs()
        // A plain file where the logs folder belongs makes opening the log file fail.
        logs.writeText("not a folder")
        send(tunerLine("88.5", "A101", "ONE"))
        button.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error writing to log file: "))
        logs.delete()
        // Once the blocking file is gone, the next write opens the log file. The failed write left
        // no row, so ONE appears only once.
        button.performClick()
        assertEquals(listOf("\"ONE\""), logRows().map { it.split(",")[15] })
    }

    @Test
    fun logRowsConvertSignalDateTimePtyAndFrequencyAndLeaveGpsEmptyBeforeAFix() {
        // The assertions below give worked cases. 88.5 becomes 88500000. A signal of 45 dBf gives
        // 341.25, -60 dBm gives 487.5, 50 dBμV and a bare 50 both give 500.0, and weak gives 0.0.
        // Day-first and month-first dates with 12-hour time both come out as ISO UTC. Replacing
        // field 11 with 31 or 32 changes the programme type from Pop Music to Alarm or No PTY.
        val lines = listOf(
            tunerLine("88.5", "A101", "ONE", signal = "45 dBf"),
            tunerLine("101.1", "C301", "TWO", signal = "-60 dBm", date = "12/16/2026", time = "01:00:10 PM").replace(",10,E0,", ",31,E0,"),
            tunerLine("99.9", "E501", "THREE", signal = "50 dBμV").replace(",10,E0,", ",32,E0,"),
            tunerLine("88.5", "A101", "FOUR", signal = "50"),
            tunerLine("88.5", "A101", "FIVE", signal = "weak")
        )
        for (line in lines) {
            send(line)
            button.performClick()
        }
        val fields = logRows().map { it.split(",") }
        assertEquals(listOf("88500000", "101100000", "99900000", "88500000", "88500000"), fields.map { it[3] })
        assertEquals(listOf("341.25", "487.5", "500.0", "500.0", "0.0"), fields.map { it[5] })
        assertEquals(listOf("2026-12-16T12:00:00 Z", "2026-12-16T13:00:10 Z"), fields.take(2).map { it[7] })
        assertEquals(listOf("\"Pop Music\"", "\"Alarm\"", "\"No PTY\""), fields.take(3).map { it[20] })
        // Fields 8 to 12 stay empty because no GPS location was given.
        assertEquals(listOf("", "", "", "", ""), fields[0].subList(8, 13))
        // The PI is written with 0x in front.
        assertEquals("0xA101", fields[0][13])
    }

    @Test
    fun autoLogWritesTheLastLineOfAFrequencyWhenItChanges() {
        // A long click switches to automatic mode and reports the click as consumed.
        assertTrue(button.performLongClick())
        assertEquals("AUTO\nLOG", button.text.toString())
        send(tunerLine("88.5", "A101", "ONE"))
        send(tunerLine("88.5", "A101", "TWO"))
        // Two lines on the same frequency write nothing yet.
        assertFalse(logs.exists())
        send(tunerLine("101.1", "C301", "THREE"))
        // Changing frequency writes the last line of the old frequency: TWO, not ONE.
        assertEquals(listOf("\"TWO\""), logRows().map { it.split(",")[15] })
        button.performClick()
        // In automatic mode a click writes nothing and only shows this toast.
        assertEquals("Auto-Log is active!", ShadowToast.getTextOfLatestToast())
        button.performLongClick() // leaving auto mode drops THREE
        button.performLongClick()
        send(tunerLine("99.9", "E501", "FOUR"))
        // Back in automatic mode there is no previous line, so FOUR's new frequency writes nothing
        // and the file keeps its one row.
        assertEquals(1, logRows().size)
    }

    @Test
    fun autoLogRowsCarryTheTransmitterOfTheirOwnFrequencyAndManualRowsNone() {
        button.performLongClick()
        gpsFix(10.0, 10.0)
        val lines = listOf(tunerLine("88.5", "A101", "ALPHA FM"), tunerLine("101.1", "C301", "Cont"), tunerLine("99.9", "E501", "Echo"))
        // Each line waits for its own lookup, a second apart, so each frequency's transmitter is
        // known before the next line arrives.
        for ((line, city) in lines.zip(listOf("Alpha (AAA)", "Delta (DDD)", "Echo (EEE)"))) {
            Thread.sleep(1001) // fetchTx asks at most once a second
            Tuner.send(line)
            waitFor { rows(udpTable)[4] == "City (ITU):|$city" }
        }
        button.performLongClick() // manual mode drops the 99.9 line and its transmitter
        send(lines[0])
        button.performClick()
        // Field 30 holds the transmitter id. The 88.5 row, written when 101.1 arrived, has 101;
        // the 101.1 row, written when 99.9 arrived, has 301; the manual row has none.
        assertEquals(listOf("\"101\"", "\"301\"", "\"\""), logRows().map { it.split(",")[30] })
    }

    @Test
    fun vibrationToggleIsKeptForTheNextStartAndALogWriteThenVibrates() {
        menu(R.id.action_vibration)
        // The toggle is written to shared preferences at once, and the relaunched screen reads it
        // back.
        assertTrue(app.getSharedPreferences("cyveto.PREFERENCES", Context.MODE_PRIVATE).getBoolean("vibrationEnabled", false))
        controller.pause().stop().destroy()
        controller = launchMain()
        send(tunerLine("88.5", "A101", "ONE"))
        button.performClick()
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun tutorialAndAboutOpenTheirDialogs() {
        for ((id, title) in listOf(R.id.action_tutorial to "Tutorial", R.id.action_about to "About")) {
            menu(id)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            // alertTitle is the title view inside appcompat's AlertDialog layout.
            assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
            dialog.dismiss()
        }
    }

    @Test
    fun dayNightSwitchRecreatesTheScreenAndKeepsAutoModeGpsAndBuffer() {
        button.performLongClick()
        gpsFix(12.25, 8.5, 400.0) // below latitude 20, so that the lookup asks no Sporadic-E status
        val line = tunerLine("88.5", "A101", "ONE")
        send(line)
        val before = activity
        menu(R.id.action_switch_theme)
        // The switch recreates the activity. The new instance must show night mode while keeping
        // the log mode, the last GPS location and the buffered line.
        assertNotSame(before, activity)
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals("AUTO\nLOG", button.text.toString())
        assertEquals("Latitude:|12.25", rows(activity.findViewById(R.id.gpsTable))[0])
        assertEquals(line, activity.bufferedData)
        assertEquals(1, gpsListeners()) // the old screen's listener is gone
    }

    @Test
    fun closeAsksFirstOffersBackgroundInAutoModeAndWritesTheBufferBeforeEnding() {
        button.performLongClick()
        send(tunerLine("88.5", "A101", "ONE"))
        activity.onBackPressed()
        // In automatic mode the close dialog offers a neutral button to go to the background, and
        // the negative button keeps the screen open.
        assertEquals("Send to Background", dialogButton(DialogInterface.BUTTON_NEUTRAL).text.toString())
        dialogButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Closing ends the process. Turning the exit into a SecurityException lets the test see
        // the attempt, and finally removes the manager again.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertThrows(SecurityException::class.java) { shadowOf(Looper.getMainLooper()).idle() }
        } finally {
            System.setSecurityManager(null)
        }
        // Before ending, the buffered line was written, the service stopped and the activity
        // finished.
        assertEquals(listOf("\"ONE\""), logRows().map { it.split(",")[15] })
        assertEquals(LocationUpdatesService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serviceGoesToTheForegroundWithANotificationLeadingToMainActivity() {
        // launchMain has already asked for the service to start, and building the service with
        // that intent runs its start command.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(LocationUpdatesService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Location Tracking Active", notification.extras.getString("android.title"))
        // Tapping the notification must lead to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
