/*
 * Receives comma-separated text datagrams on a UDP port, shows them in on-screen tables, tracks
 * the GPS position, and appends one CSV line per logged datagram to a file in app-specific
 * storage. A coroutine on the IO dispatcher blocks on the socket, stores each trimmed datagram in
 * lastUdpData and hands it to the main thread for display. A short button press logs that latest
 * datagram straight away. flushBufferedDataIfNeeded logs whatever bufferedData holds. Location
 * fixes update GPS fields that writeToLogFile appends to every line, and a once-per-second
 * runnable paints the GPS table red when the last fix is stale. The log stream is opened on the
 * first write and closed in onDestroy, together with the socket, the location updates and the
 * runnable.
 */
package cyveto.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.OutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps all of its state in plain fields. lastUdpData and udpSocket are written on the IO
 * coroutine and read on the main thread. The position fields are written by the location callback
 * and read when a line is built.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before requestLocationUpdates runs, and used again by onDestroy to
     * unregister the listener.
     */
    private lateinit var locationManager: LocationManager
    private lateinit var locationListener: LocationListener
    private var currentLogFileName: String? = null

    private var logFileLegacy: File? = null
    /**
     * Only one of fileWriterLegacy and logFileOutputStream is ever opened, chosen by SDK level in
     * createLogFileIfNeeded. writeToLogFile treats both being null as "log not open yet".
     */
    private var fileWriterLegacy: FileWriter? = null // Für Android < Q

    private var logFileUri: Uri? = null

    private var logFileOutputStream: OutputStream? = null // Für Android Q+

    /**
     * Loaded in onCreate. The vibration and sound menu toggles write back to it.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Both feedback flags start from the stored preferences and are flipped only by the options
     * menu.
     */
    private var vibrationEnabled: Boolean = false

    private var peepSoundEnabled: Boolean = false

    /**
     * The preference file name and keys are fixed strings. Renaming any of them loses the values
     * already stored under the old name.
     */
    private val PREFS_NAME = "cyveto.PREFERENCES"

    private val KEY_VIBRATION = "vibrationEnabled"

    private val KEY_PEEP = "peepSoundEnabled"

    /**
     * A fix older than this many milliseconds counts as stale. The checker then shows the GPS
     * table in red.
     */
    private val gpsTimeoutThreshold = 5000L

    /**
     * Main-looper handler that runs checkGpsValidityRunnable. onDestroy removes the runnable's
     * callbacks from this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs every second on the main thread. Example: last fix at 10000 ms and check at 15500 ms
     * gives 5500 > 5000, so every cell turns red. Because lastGpsUpdateTime starts at 0, the table
     * stays red until the first fix arrives.
     */
    private val checkGpsValidityRunnable = object : Runnable {
        override fun run() {
            val currentTime = System.currentTimeMillis()
            val gpsTable = findViewById<TableLayout>(R.id.gpsTable)

            // The table lookup is null-checked, so a tick never throws when the view is missing.
            if (gpsTable != null) {
                if (currentTime - lastGpsUpdateTime > gpsTimeoutThreshold) {
                    for (i in 0 until gpsTable.childCount) {
                        val row = gpsTable.getChildAt(i) as? TableRow
                        row?.let {
                            for (j in 0 until it.childCount) {
                                val cell = it.getChildAt(j) as? TextView
                                cell?.setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.holo_red_dark))
                            }
                        }
                    }
                } else {
                    // When the fix is fresh, each tick restores the theme's normal text colour.
                    // This undoes an earlier red state without waiting for updateGpsTable to
                    // rebuild the rows.
                    val originalColor = getOutputTextColor()
                    for (i in 0 until gpsTable.childCount) {
                        val row = gpsTable.getChildAt(i) as? TableRow
                        row?.let {
                            for (j in 0 until it.childCount) {
                                val cell = it.getChildAt(j) as? TextView
                                cell?.setTextColor(originalColor)
                            }
                        }
                    }
                }
            }

            // The runnable re-posts itself, so the loop runs until onDestroy removes it.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Stays null until the first fix, and writeToLogFile then leaves the coordinate columns empty.
     */
    var currentLatitude: Double? = null

    var currentLongitude: Double? = null

    /**
     * Rounded to two decimals in updateGpsData before it is stored.
     */
    private var currentAltitude: Double? = null

    /**
     * UTC time of the last fix as "yyyy-MM-dd HH:mm:ss". writeToLogFile rewrites it into ISO form
     * with a trailing Z.
     */
    private var gpsDateTime: String? = null

    var lastFrequency: String? = null

    var txId: String = ""

    /**
     * Written quoted into every log line. A long press that turns auto mode off resets it to an
     * empty string.
     */
    var bufferedTxId: String = ""

    /**
     * A line waiting to be written in auto mode. flushBufferedDataIfNeeded writes and clears it,
     * and switching to manual mode discards it unwritten.
     */
    var bufferedData: String? = null

    var bufferedFrequency: String? = null

    var lastPiCode: String? = null

    /**
     * Toggled by a long press on the log button and kept across recreation through the saved
     * bundle.
     */
    var autoLogging: Boolean = false

    /**
     * Loop condition for the UDP receive loop. onDestroy sets it false.
     */
    private var isListening: Boolean = true

    /**
     * Created and closed inside the listener coroutine, and also closed by onDestroy. Closing it
     * from outside makes the blocked receive throw SocketException, which ends the loop.
     */
    private var udpSocket: DatagramSocket? = null

    private var udpListenerJob: Job? = null


    /**
     * Latest trimmed datagram. Manual logging writes exactly this text, so a press logs whatever
     * arrived last, however old.
     */
    private var lastUdpData: String? = null

    private var udpReceived = false

    /**
     * Milliseconds since the epoch of the last fix. A value of 0 means no fix yet.
     */
    private var lastGpsUpdateTime: Long = 0L

    /**
     * Uses local time in the form yyyy-MM-ddTHHmmss, with no colons, followed by "_fm_rds.csv".
     * Two files started within the same second would get the same name.
     */
    private fun generateLogFileName(): String {
        val currentDateTime = SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault()).format(Date())
        return "${currentDateTime}_fm_rds.csv"
    }

    /**
     * Returns white in night mode and black otherwise. The GPS table, the GPS checker and the
     * sender rows use it so their text matches the current theme.
     */
    internal fun getOutputTextColor(): Int {
        return if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            ContextCompat.getColor(this, android.R.color.white)
        } else {
            ContextCompat.getColor(this, android.R.color.black)
        }
    }

    /**
     * The steps run in this order: restore saved state, load preferences, set up the toolbar,
     * start the UDP listener, register for location, start the staleness checker, start the
     * location service, then wire up the log button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        savedInstanceState?.let {
            autoLogging = it.getBoolean("AUTO_LOGGING", false)
            // onSaveInstanceState stores a missing value as 0.0, so 0.0 is read back as null. A
            // real coordinate or altitude of exactly 0.0 is also restored as null.
            currentLatitude = it.getDouble("currentLatitude", 0.0).takeIf { lat -> lat != 0.0 }
            currentLongitude = it.getDouble("currentLongitude", 0.0).takeIf { lon -> lon != 0.0 }
            currentAltitude = it.getDouble("currentAltitude", 0.0).takeIf { alt -> alt != 0.0 }
            gpsDateTime = it.getString("gpsDateTime", null)
            // Falls back to the current time when the key is absent, so a restore without the key
            // does not start out stale.
            lastGpsUpdateTime = it.getLong("lastGpsUpdateTime", System.currentTimeMillis())
            bufferedData = it.getString("bufferedData", null)
            bufferedFrequency = it.getString("bufferedFrequency", null)

            // Rebuilds the four GPS rows from the restored values, so the table is not empty until
            // the next fix.
            updateGpsTable() // GPS-Daten wiederherstellen
        }

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        vibrationEnabled = sharedPreferences.getBoolean(KEY_VIBRATION, false)
        peepSoundEnabled = sharedPreferences.getBoolean(KEY_PEEP, false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val udpTable = findViewById<TableLayout>(R.id.udpTable)

        // Port 9100 is fixed here. The listener starts before any location setup.
        startUdpListener(9100, udpTable)

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                updateGpsData(location)
            }
            override fun onProviderEnabled(provider: String) {
                this@MainActivity.runOnUiThread {
                    Toast.makeText(this@MainActivity, "GPS enabled", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onProviderDisabled(provider: String) {
                this@MainActivity.runOnUiThread {
                    Toast.makeText(this@MainActivity, "GPS disabled", Toast.LENGTH_SHORT).show()
                }
            }
        }

        requestLocationUpdates()
        // The first post runs the checker immediately, and it re-posts itself from then on.
        handler.post(checkGpsValidityRunnable)

        val serviceIntent = Intent(this, LocationUpdatesService::class.java)
        // From Android O onward a background start of this service needs startForegroundService,
        // so the call depends on the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }


        val logToggleButton = findViewById<Button>(R.id.logToggleButton)

        // AUTO_LOGGING Status auch für Button anwenden
        if (autoLogging) {
            // Gives the button the colour and label of the restored mode, so after recreation it
            // matches autoLogging.
            setAutoMode(logToggleButton)
        } else {
            setManMode(logToggleButton)
        }

        // In manual mode a short press writes lastUdpData at once and blinks the button. In auto
        // mode the press only shows a toast.
        logToggleButton.setOnClickListener {
            if (!autoLogging) {
                // Manuelles Logging
                blinkButtonRed(logToggleButton) {
                    setManMode(logToggleButton)
                }
                writeManualLogEntry()
            } else {
                Toast.makeText(this, "Auto-Log is active!", Toast.LENGTH_SHORT).show()
            }
        }

        // Returning true consumes the long press, so the click listener does not also fire.
        // Turning auto mode off drops the buffered line and TX id without writing them.
        logToggleButton.setOnLongClickListener {
            autoLogging = !autoLogging

            if (autoLogging) {
                setAutoMode(logToggleButton)
            } else {
                bufferedData = null
                bufferedFrequency = null
                bufferedTxId = ""
                setManMode(logToggleButton)
            }
            true
        }
    }


    /**
     * Nullable doubles are stored as 0.0 here, which onCreate maps back to null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Auto-Logging-Status
        outState.putBoolean("AUTO_LOGGING", autoLogging)

        // GPS-Informationen
        outState.putDouble("currentLatitude", currentLatitude ?: 0.0)
        outState.putDouble("currentLongitude", currentLongitude ?: 0.0)
        outState.putDouble("currentAltitude", currentAltitude ?: 0.0)
        outState.putString("gpsDateTime", gpsDateTime)
        outState.putLong("lastGpsUpdateTime", lastGpsUpdateTime)

        // Auto-Logging-Daten
        outState.putString("bufferedData", bufferedData)
        outState.putString("bufferedFrequency", bufferedFrequency)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d("MainActivity", "onNewIntent called!")
    }

    /**
     * The socket is created unbound, so SO_REUSEADDR can be set before bind. That option only
     * takes effect before binding, and it lets the port be bound again while an earlier socket on
     * it is still closing.
     */
    private fun startUdpListener(port: Int, udpTable: TableLayout) {
        udpListenerJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Socket erstellen und binden, inklusive SO_REUSEADDR
                udpSocket = DatagramSocket(null as SocketAddress?).apply {
                    reuseAddress = true
                    bind(InetSocketAddress(port))
                }

                // One 1024-byte buffer is reused for every receive. Longer datagrams are cut to
                // the buffer size, and the text is decoded from only the bytes received.
                val buffer = ByteArray(1024)
                val packet = DatagramPacket(buffer, buffer.size)

                // The table is prepared on the main thread after the bind succeeds and before the
                // first datagram is shown.
                withContext(Dispatchers.Main) {
                    prepareUdpTable(udpTable, this@MainActivity)
                }

                // The loop ends on coroutine cancellation, when isListening is cleared, or after
                // any SocketException.
                while (isActive && isListening) {
                    try {
                        udpSocket?.receive(packet)
                        val receivedData = String(packet.data, 0, packet.length).trim()
                        lastUdpData = receivedData
                        udpReceived = true

                        withContext(Dispatchers.Main) {
                            showReceivedUdp(receivedData, this@MainActivity, udpTable)
                        }
                    } catch (e: SocketException) {
                        if (isActive) {
                            e.printStackTrace()
                            withContext(Dispatchers.Main) {
                                reportSocketError(this@MainActivity, e)
                            }
                        }
                        break
                    } catch (e: Exception) {
                        e.printStackTrace()
                        withContext(Dispatchers.Main) {
                            reportUdpError(this@MainActivity, e)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    reportListenerError(this@MainActivity, e)
                }
            } finally {
                // Runs on every exit path, so the port is released even after a bind or receive
                // failure.
                udpSocket?.close()
                udpSocket = null
                Log.d("MainActivity", "UDP Socket closed")
            }
        }
    }

    /**
     * Replaces the four rows tagged "senderRow" with fresh label/value rows. The values are blank
     * when the PI string is null, empty or "0000", or when txResult is null. Each value is also
     * blank on its own when its source field is empty. For example, a city of "A" with ITU "B"
     * shows as "  A (B)".
     */
    internal fun updateSenderData(
        txResult: TxDataFetcher.TxResult?,
        udpPiInfo: String?
    ) {
        val udpTable = findViewById<TableLayout>(R.id.udpTable)

        // Alte Sender-Zeilen entfernen
        val rowsToRemove = mutableListOf<View>()
        for (i in 0 until udpTable.childCount) {
            val row = udpTable.getChildAt(i)
            if (row.tag == "senderRow") {
                rowsToRemove.add(row)
            }
        }
        rowsToRemove.forEach { udpTable.removeView(it) }

        val outputTextColor = this.getOutputTextColor()
        val fields = listOf("City (ITU)", "Distance", "ERP (Pol)", "Azimuth")
        val data = if (!udpPiInfo.isNullOrEmpty() && udpPiInfo != "0000" && txResult != null) {
            listOf(
                if (txResult.city.isNotEmpty()) "  ${txResult.city} (${txResult.itu})" else "",
                if (txResult.distance.isNotEmpty()) "  ${txResult.distance} km" else "",
                if (txResult.erp.isNotEmpty()) "  ${txResult.erp} kW (${txResult.pol})" else "",
                if (txResult.azimuth.isNotEmpty()) "  ${txResult.azimuth}°" else ""
            )
        } else {
            listOf("", "", "", "")
        }

        fields.indices.forEach { i ->
            val row = TableRow(this).apply {
                tag = "senderRow"
                addView(createCell("${fields[i]}:", outputTextColor))
                addView(createCell(data[i], outputTextColor))
            }
            udpTable.addView(row)
        }
    }

    /**
     * Does nothing when the buffer is null or empty. The buffer is cleared before the write, so a
     * second call cannot log the same line again. The blink runs through runOnUiThread, so callers
     * on any thread can use this method. The write itself happens on the calling thread.
     */
    internal fun flushBufferedDataIfNeeded(logToggleButton: Button) {
        if (!bufferedData.isNullOrEmpty()) {
            val dataToWrite = bufferedData

            // Zustände zurücksetzen
            bufferedData = null
            bufferedFrequency = null

            this@MainActivity.runOnUiThread {
                blinkButtonRed(logToggleButton) {
                    if (autoLogging) {
                        setAutoMode(logToggleButton)
                    } else {
                        setManMode(logToggleButton)
                    }
                }
            }

            // Daten in Log schreiben
            dataToWrite?.let { writeToLogFile(it) }
        }
    }


    /**
     * Picks the date pattern by whether the date contains "/" and the time pattern by an AM/PM
     * marker, ignoring case. It then re-formats the result as "yyyy-MM-dd HH:mm:ss". Both formats
     * use UTC, so only the layout changes and not the clock value. For example, "01:30:00 PM"
     * becomes "13:30:00". Text that does not match the pattern throws a ParseException.
     */
    @Throws(Exception::class)
    internal fun parseIncomingDateTime(originalDate: String, originalTime: String): String {
        // Unterstütze sowohl dd-MM-yyyy als auch MM/dd/yyyy
        val possibleDateFormats = if (originalDate.contains("/")) {
            "MM/dd/yyyy" // US-Format
        } else {
            "dd-MM-yyyy" // Europäisches Format
        }

        val possibleTimeFormats = if (originalTime.contains("AM", true) || originalTime.contains("PM", true)) {
            "hh:mm:ss a" // 12-Stunden-Format mit AM/PM
        } else {
            "HH:mm:ss" // 24-Stunden-Format
        }

        val inputFormat = SimpleDateFormat("$possibleDateFormats $possibleTimeFormats", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val date = inputFormat.parse("$originalDate $originalTime")
            ?: throw Exception("Invalid date/time format.")

        return outputFormat.format(date)
    }

    /**
     * Stores the new fix and stamps lastGpsUpdateTime with device time, which is what the
     * staleness checker compares against. The GPS time comes from location.time, formatted in UTC.
     */
    private fun updateGpsData(location: Location) {
        currentLatitude = location.latitude
        currentLongitude = location.longitude
        // Going through toString keeps the short decimal form of the value before rounding. For
        // example, 123.455 becomes "123.455" and then 123.46 with HALF_UP. Building a BigDecimal
        // straight from the double would round its exact binary expansion instead.
        currentAltitude = BigDecimal(location.altitude.toString())
            .setScale(2, RoundingMode.HALF_UP)
            .toDouble()
        lastGpsUpdateTime = System.currentTimeMillis()

        // Genauigkeit runden
        val accuracy = BigDecimal(location.accuracy.toString())
            .setScale(2, RoundingMode.HALF_UP)
            .toDouble()

        // Anpassen, um "yyyy-MM-dd HH:mm:ss" zu verwenden
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // Datum und Uhrzeit konvertieren
        gpsDateTime = sdf.format(Date(location.time))

        updateGpsTable()
    }

    /**
     * Rebuilds all four rows on the UI thread, so callers on any thread can use it. Before the
     * first fix the values print as "null".
     */
    private fun updateGpsTable() {
        val originalColor = getOutputTextColor()
        runOnUiThread {
            val gpsTable = findViewById<TableLayout>(R.id.gpsTable)
            gpsTable.removeAllViews()
            gpsTable.addView(createTableRow("Latitude", "  $currentLatitude", originalColor))
            gpsTable.addView(createTableRow("Longitude", "  $currentLongitude", originalColor))
            gpsTable.addView(createTableRow("Altitude", "  $currentAltitude m", originalColor))
            gpsTable.addView(createTableRow("UTC Time", "  $gpsDateTime", originalColor))
        }
    }

    /**
     * Tints every menu icon white. It also labels the theme item with the mode it would switch to.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        menu?.let {
            for (i in 0 until it.size()) {
                val menuItem = it.getItem(i)
                menuItem.icon?.setColorFilter(
                    ContextCompat.getColor(this, android.R.color.white),
                    PorterDuff.Mode.SRC_ATOP
                )
            }

            val switchThemeItem = it.findItem(R.id.action_switch_theme)
            if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                switchThemeItem?.title = "Switch to Day Mode"
            } else {
                switchThemeItem?.title = "Switch to Night Mode"
            }
        }
        return true
    }

    /**
     * Each checkable toggle takes the opposite of the item's current check state, shows it, and
     * saves it with apply, which writes in the background.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_vibration -> {
                vibrationEnabled = !item.isChecked
                item.isChecked = vibrationEnabled
                sharedPreferences.edit().putBoolean(KEY_VIBRATION, vibrationEnabled).apply()
                true
            }
            R.id.action_peep -> {
                peepSoundEnabled = !item.isChecked
                item.isChecked = peepSoundEnabled
                sharedPreferences.edit().putBoolean(KEY_PEEP, peepSoundEnabled).apply()
                true
            }
            R.id.action_tutorial -> {
                showTutorialDialog()
                true
            }
            R.id.action_about -> {
                showAboutDialog()
                true
            }
            R.id.action_upload -> {
                val intent = Intent(this, UploadActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_close -> {
                showExitConfirmationDialog()
                true
            }
            // Sets the opposite night mode for the app and recreates the activity. The recreation
            // passes autoLogging, the GPS values and the buffer through onSaveInstanceState.
            R.id.action_switch_theme -> {
                if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                recreate()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showTutorialDialog() {
        AlertDialog.Builder(this)
            .setTitle("Tutorial")
            .setMessage(
                "Brief instructions on how to use the application.\n\n" +
                        "1. TEF and smartphone must be on the same network.\n" +
                        "2. Tap 'MAN LOG' to log data manually.\n" +
                        "3. Long-press the button to activate AUTO-Logging.\n" +
                        "4. In AUTO mode, data is buffered and written on frequency change.\n" +
                        "5. Log files are stored in the app-specific directory.\n" +
                        "6. Vibration and/or sound feedback can be enabled via Settings.\n" +
                        "7. Use 'Exit' to close the app.\n\n" +
                        "Close this dialog to continue."
            )
            .setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun showAboutDialog() {
        AlertDialog.Builder(this)
            .setTitle("About")
            .setMessage(
                "TEF Logger App v1.3 BETA\n" +
                        "by Example Dev (2025)\n\n" +
                        "Compatible only with TEF Firmware from v2.11.21\n\n" +
                        "Contact: dev@mail.example\nDiscord: ExampleDev\nwww.fmdx.org\n\nFeedback welcome!"
            )
            .setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * A null or blank datagram gives a toast, and nothing is written or opened.
     */
    private fun writeManualLogEntry() {
        // Prüfen, ob UDP-Daten verfügbar sind
        val udpDataToWrite = lastUdpData
        if (udpDataToWrite.isNullOrBlank()) {
            Toast.makeText(this, "No UDP data available!", Toast.LENGTH_SHORT).show()
            return
        }

        // UDP-Daten in die Logdatei schreiben
        writeToLogFile(udpDataToWrite)
    }


    private fun writeToLogFile(receivedData: String) {
        try {
            // The log file is opened lazily on the first write, and again on a later write if
            // opening failed; its name stays fixed for this activity instance. The name is not
            // saved in the bundle, so a recreated activity starts a new file.
            if (logFileOutputStream == null && fileWriterLegacy == null) {
                currentLogFileName = currentLogFileName ?: generateLogFileName()
                createLogFileIfNeeded()
            }

            // Schritt 1: UDP-Daten aufteilen
            val cleanedData = receivedData.trimEnd()
            // Fields are found only by their position after splitting at every comma. All indices
            // below depend on the sender's column order.
            val receivedParts = cleanedData.split(",")

            // Schritt 2: Zeitstempel extrahieren und konvertieren
            if (receivedParts.size < 2) throw Exception("Not enough data for date/time.")
            val originalDate = receivedParts[0].trim()
            val originalTime = receivedParts[1].trim()
            // "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-ddTHH:mm:ss", and the line template appends "
            // Z".
            val cleanedDateTime = parseIncomingDateTime(originalDate, originalTime).replace(" ", "T")
            // Schritt 3: Frequenz extrahieren und umwandeln
            val frequency = receivedParts.getOrNull(4)?.trim()?.toDoubleOrNull()?.times(1_000_000)?.let { round(it) }?.toInt()?.toString() ?: "0"

            val rawSignal = receivedParts.getOrNull(6)?.trim() ?: ""

            // The unit suffix chooses the offset, and every branch scales by 10. Examples: "40
            // dBf" gives (40 − 10.875) × 10 = 291.25; "-60 dBm" gives (−60 + 108.75) × 10 = 487.5;
            // "50 dBμV" gives 500; a bare "45" gives 450. A number that will not parse counts as 0
            // before the offset, so an unparsable dBm value yields 1087.5.
            val signal: Float = when {
                rawSignal.contains("dBf", ignoreCase = true) -> {
                    val cleanDbf = rawSignal.replace("dBf", "", ignoreCase = true).trim()
                    (cleanDbf.toFloatOrNull()?.minus(10.875f) ?: 0.0f) * 10
                }
                rawSignal.contains("dBm", ignoreCase = true) -> {
                    val cleanDbm = rawSignal.replace("dBm", "", ignoreCase = true).trim()
                    (cleanDbm.toFloatOrNull()?.plus(108.75f) ?: 0.0f) * 10
                }
                rawSignal.contains("dBμV", ignoreCase = true) -> {
                    val cleanDbuV = rawSignal.replace("dBμV", "", ignoreCase = true).trim()
                    (cleanDbuV.toFloatOrNull() ?: 0.0f) * 10
                }
                else -> {
                    val cleanRaw = rawSignal.trim()
                    (cleanRaw.toFloatOrNull() ?: 0.0f) * 10
                }
            }

            // Schritt 5: GPS-Daten vorbereiten
            val latitudeString = currentLatitude?.toString() ?: ""
            val longitudeString = currentLongitude?.toString() ?: ""
            val formattedAltitude = currentAltitude?.toString() ?: ""

            // GPS-Status und Zeitstempel
            val hasGpsSignal = latitudeString.isNotEmpty() && longitudeString.isNotEmpty()
            val gpsAvailable = if (hasGpsSignal) "3" else ""

            // GPS-Datum und Zeit formatieren
            val formattedGpsDateTime = gpsDateTime?.takeIf { it.isNotEmpty() }?.let {
                it.replace(" ", "T") + "Z"
            } ?: ""

            // There are 32 labels indexed 0 to 31 by the numeric PTY field.
            val europeProgrammes = listOf(
                "No PTY", "News", "Current Affairs", "Info", "Sport", "Education", "Drama", "Culture",
                "Science", "Varied", "Pop Music", "Rock Music", "Easy Listening", "Light Classical",
                "Serious Classical", "Other Music", "Weather", "Finance", "Children's Programmes",
                "Social Affairs", "Religion", "Phone-in", "Travel", "Leisure", "Jazz Music", "Country Music",
                "National Music", "Oldies Music", "Folk Music", "Documentary", "Alarm Test", "Alarm"
            )

            // Weitere Daten aus UDP extrahieren und formatieren
            val rdsPI = receivedParts.getOrNull(5)?.trim()?.let { "0x$it" } ?: ""
            // For example, "4" gives the quoted label "Sport". Empty, non-numeric or out-of-range
            // values, and a missing field, all give the quoted "No PTY".
            val rdsPTY = receivedParts.getOrNull(11)?.trim()
                ?.let { if (it.isNotEmpty() && it.toIntOrNull() in europeProgrammes.indices) "\"${europeProgrammes[it.toInt()]}\"" else "\"No PTY\"" }
                ?: "\"No PTY\""
            val stereo = receivedParts.getOrNull(7)?.trim() ?: ""
            val ta = receivedParts.getOrNull(8)?.trim() ?: ""
            val tp = receivedParts.getOrNull(9)?.trim() ?: ""
            val ecc = receivedParts.getOrNull(12)?.trim() ?: ""
            val rdsPS = receivedParts.getOrNull(14)?.trim()?.let { "\"$it\"" } ?: "\"\""
            val rdsRT = receivedParts.getOrNull(15)?.trim() ?: ""
            val af = receivedParts.getOrNull(16)?.trim() ?: ""
            val tmc = receivedParts.getOrNull(10)?.trim() ?: ""
            val eon = receivedParts.getOrNull(17)?.trim() ?: ""
            val rtplus = receivedParts.getOrNull(18)?.trim() ?: ""
            // Seconds from the device clock at write time. This is separate from the timestamp
            // carried in the datagram.
            val unixTime = System.currentTimeMillis() / 1000

            // Schritt 6: Zeile für Log-Datei bauen (OHNE mehrfaches Formatieren)

            val logText = "30,${unixTime},freq,${frequency},1,${signal},${signal},${cleanedDateTime} Z," +
                    "${latitudeString},${longitudeString},${gpsAvailable},${formattedAltitude},${formattedGpsDateTime}," +
                    "${rdsPI},1,${rdsPS},${stereo},${ta},${tp},0,${rdsPTY},\"0A\",1,0,,,\"allps:\",\"\"," +
                    ",\"${ecc}\",\"${bufferedTxId}\",\"${af}\",\"${rdsRT}\",\"${tmc}\",\"${eon}\",\"${rtplus}\",\n"

            // Schritt 7: Log-Eintrag schreiben
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                logFileOutputStream?.write(logText.toByteArray())
            } else {
                fileWriterLegacy?.append(logText)
                fileWriterLegacy?.flush()
            }

            // Schritt 8: Feedback vibrieren und Sound abspielen
            if (vibrationEnabled) vibrateDevice()
            if (peepSoundEnabled) playPeepSound()

        } catch (e: Exception) {
            e.printStackTrace()
            // The toast is posted to the UI thread, so the method can be called from any thread.
            this@MainActivity.runOnUiThread {
                Toast.makeText(this@MainActivity, "Error writing to log file: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Files go to the app-specific external Downloads/logs directory, which is created on demand.
     * The stream or writer is opened in append mode, so reopening a file with the same name adds
     * to it. currentLogFileName must already be set; writeToLogFile sets it just before calling
     * this.
     */
    private fun createLogFileIfNeeded() {
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val logsDirectory = File(downloadDir, "logs")

        if (!logsDirectory.exists()) {
            val dirCreated = logsDirectory.mkdirs()
            Log.d("MainActivity", "Logs directory created: $dirCreated")
        }

        // Verwende currentLogFileName
        val logFile = File(logsDirectory, currentLogFileName!!)
        if (!logFile.exists()) {
            val fileCreated = logFile.createNewFile()
            Log.d("MainActivity", "Log file created: $fileCreated")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            logFileOutputStream = FileOutputStream(logFile, true)
            Log.d("MainActivity", "LogFileOutputStream initialized for Android Q and above.")
        } else {
            fileWriterLegacy = FileWriter(logFile, true)
            Log.d("MainActivity", "FileWriterLegacy initialized for older Android versions.")
        }
    }

    /**
     * Vibrates once for 200 ms. It uses VibrationEffect on O and later and the older call before
     * that. A missing vibrator service gives a toast.
     */
    private fun vibrateDevice() {
        if (!vibrationEnabled) return

        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (vibrator == null) {
            this@MainActivity.runOnUiThread {
                Toast.makeText(this@MainActivity, "Vibration not supported.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(200)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            this@MainActivity.runOnUiThread {
                Toast.makeText(this@MainActivity, "Error during vibration: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun playPeepSound() {
        try {
            // MediaPlayer.create returns null when the default notification sound cannot be
            // prepared. The NullPointerException that follows lands in the catch below.
            val mediaPlayer = MediaPlayer.create(this, Settings.System.DEFAULT_NOTIFICATION_URI)
            // Each beep gets its own player, which releases itself when playback ends.
            mediaPlayer.setOnCompletionListener { it.release() }
            mediaPlayer.start()
        } catch (e: Exception) {
            e.printStackTrace()
            this@MainActivity.runOnUiThread {
                Toast.makeText(this@MainActivity, "Error playing sound: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Shows red "LOG OK" and calls onBlinkEnd after 300 ms on the main looper. The callback
     * decides which mode colour comes back.
     */
    private fun blinkButtonRed(button: Button, onBlinkEnd: () -> Unit) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.myRed)
        button.text = "LOG\nOK"
        Handler(Looper.getMainLooper()).postDelayed({ onBlinkEnd() }, 300)
    }

    /**
     * Green "MAN LOG" marks manual mode and yellow "AUTO LOG" in setAutoMode marks auto mode. Both
     * labels use a two-line layout.
     */
    private fun setManMode(button: Button) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.myGreen)
        button.text = "MAN\nLOG"
    }

    private fun setAutoMode(button: Button) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.myYellow)
        button.text = "AUTO\nLOG"
    }

    /**
     * The default text colour is white. Callers that follow the theme pass getOutputTextColor
     * instead. The padding is in pixels.
     */
    internal fun createCell(text: String, textColor: Int = ContextCompat.getColor(this, android.R.color.white)): TextView {
        return TextView(this).apply {
            this.text = text
            setPadding(8, 8, 8, 8)
            setTextColor(textColor)
        }
    }

    /**
     * Produces a two-cell row with the label followed by a colon, then the value.
     */
    private fun createTableRow(label: String, value: String, textColor: Int = ContextCompat.getColor(this, android.R.color.white)): TableRow {
        val row = TableRow(this)
        row.addView(createCell("$label:", textColor))
        row.addView(createCell(value, textColor))
        return row
    }

    /**
     * Asks for both location permissions only when neither is granted. Request code 101 must match
     * the check in onRequestPermissionsResult. Otherwise it subscribes to the GPS provider with a
     * minimum interval of 1000 ms and no minimum distance.
     */
    private fun requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                101
            )
        } else {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000,
                0f,
                locationListener
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once the prompt grants location, the updates are requested as at a start with it.
        if (requestCode == 101 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            requestLocationUpdates()
        }
    }

    private fun updateLocalIpAddress(ipTextView: TextView) {
        this@MainActivity.runOnUiThread {
            ipTextView.text = "Wi-Fi IP: disabled"
        }
    }

    private fun getLocalIpAddress(): String? {
        return null
    }

    /**
     * Clears the loop flag, cancels the job and closes the socket, which unblocks the pending
     * receive. It then stops the checker and location updates and closes whichever log output was
     * opened. Each close failure is only printed.
     */
    override fun onDestroy() {
        super.onDestroy()
        isListening = false
        udpListenerJob?.cancel()
        udpSocket?.close()
        handler.removeCallbacks(checkGpsValidityRunnable)
        locationManager.removeUpdates(locationListener)

        // Schließen von fileWriterLegacy
        fileWriterLegacy?.let {
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Schließen von logFileOutputStream
        logFileOutputStream?.let {
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Back shows the exit dialog instead of finishing the activity.
     */
    override fun onBackPressed() {
        showExitConfirmationDialog()
    }

    /**
     * The message and buttons depend on auto mode. In auto mode, Close first writes any buffered
     * line synchronously on the main thread, and a neutral button sends the task to the
     * background. Both Close paths stop the location service, finish every activity in the task
     * and then end the process.
     */
    private fun showExitConfirmationDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)

        if (autoLogging) {
            alertDialogBuilder.setMessage("Auto log is on! Do you really want to close the application?")
        } else {
            alertDialogBuilder.setMessage("Do you really want to close the application?")
        }

        if (autoLogging) {
            alertDialogBuilder.setPositiveButton("Close") { _, _ ->
                // Service stoppen und App schließen
                stopService(Intent(this, LocationUpdatesService::class.java))

                val logToggleButton = findViewById<Button>(R.id.logToggleButton)
                // This must run before the process is killed, or the buffered line is lost.
                flushBufferedDataIfNeeded(logToggleButton)

                finishAffinity()
                finishAndRemoveTask()

                // Stellen Sie sicher, dass die App vollständig beendet wird
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(0)
            }

            alertDialogBuilder.setNeutralButton("Send to Background") { _, _ ->
                moveTaskToBack(true) // Die App wird in den Hintergrund gesendet
            }

            alertDialogBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        } else {
            alertDialogBuilder.setPositiveButton("Close") { _, _ ->
                stopService(Intent(this, LocationUpdatesService::class.java))

                finishAffinity()
                finishAndRemoveTask()

                // Stellen Sie sicher, dass die App vollständig beendet wird
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(0)
            }
            alertDialogBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        }

        alertDialogBuilder.create().show()
    }
}
