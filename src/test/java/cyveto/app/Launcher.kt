/*
 * Drives the app as a person would. A daemon thread queues input lines, and the main loop turns
 * the looper about every 50 ms. After each command it lets things settle for 1.5 s and then prints
 * the screen. turn() also plays Android's part in starting and stopping the service and the upload
 * screen. A security manager that watches for exit prints the log, URDS and upload folders before
 * the process ends.
 */
package cyveto.app

// The start, not a test (start.sh runs it; mvn test does not): runs the app under Robolectric with
// its stand-ins and does the phone's part only. It grants location, launches MainActivity, starts
// and stops LocationUpdatesService and UploadActivity when the app asks Android to, feeds GPS fixes
// and switches the GPS provider, turns the main looper in step with real time, carries out a
// person's commands (from standard input or a file) and prints the screen after each. What the
// screen shows, the app computed.

import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import cyveto.stubs.StubServer
import cyveto.stubs.Tuner
import java.io.File
import java.security.Permission
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Emptied at every start so the report shows only this run's uploads.
     */
    private val uploaded = File("target/run/uploaded").absoluteFile.also { it.deleteRecursively() }
    /**
     * Created before run() calls launchMain, so the app already points at StubServer when
     * MainActivity starts.
     */
    private val server = StubServer(uploaded).apply { pointAppHere() }
    private val commands = LinkedBlockingQueue<String>()
    private lateinit var main: ActivityController<MainActivity>
    private var upload: ActivityController<UploadActivity>? = null
    private var service: ServiceController<LocationUpdatesService>? = null
    private var lastToast: Toast? = null
    private var vibrated = false
    /**
     * Set at construction, so the first turn idles the looper for the time that has passed since
     * then.
     */
    private var lastTurn = System.currentTimeMillis()

    @Test
    fun run() {
        // main joins its arguments into this property with newlines: latitude, longitude, altitude
        // and, optionally, a command file.
        val args = System.getProperty("launcher.args").split("\n")
        val input = if (args.size > 3) File(args[3]).bufferedReader() else System.`in`.bufferedReader()
        // The quit added after the last line ends the run once the input is used up. As a daemon,
        // the reader thread never keeps the JVM alive.
        Thread { input.forEachLine { commands.put(it) }; commands.put("quit") }.apply { isDaemon = true }.start()
        // The phone's notification sound, which the app plays as its peep.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), ShadowMediaPlayer.MediaInfo(200, 0))
        main = launchMain()
        val logs = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logs")
        val urds = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "URDS")
        // The report is made as the process is asked to end, by quit or by the app's Close, before
        // Robolectric's shutdown hook deletes its temporary folder, where the app's files are.
        // Once: it steps aside first, and a report that fails doesn't stop the exit.
        System.setSecurityManager(object : SecurityManager() {
            // Every permission check passes, so only exits are intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                System.setSecurityManager(null)
                try {
                    report(logs, urds)
                } catch (e: Exception) {
                    println("! $e")
                }
            }
        })
        // The first GPS location comes from the command line, before anything is printed.
        gpsFix(args[0].toDouble(), args[1].toDouble(), args[2].toDouble())
        settle()
        while (true) {
            // Polling with a timeout keeps the looper turning about every 50 ms even while no
            // command arrives.
            val line = commands.poll(50, TimeUnit.MILLISECONDS)
            turn()
            if (line.isNullOrBlank()) continue
            println("> $line")
            if (line.trim() == "quit") break
            try {
                // A failing command, such as an unknown view name, is printed with a leading ! and
                // the loop goes on.
                command(line.trim())
            } catch (e: Exception) {
                println("! $e")
            }
            settle()
        }
        // Screens and the service are torn down before exitProcess, which triggers the report
        // through checkExit.
        upload?.pause()?.stop()?.destroy()
        main.pause().stop().destroy()
        service?.destroy()
        server.close()
        exitProcess(0)
    }

    /**
     * Commands and dumps go to the upload screen while it is open, otherwise to MainActivity.
     */
    private val activity get() = upload?.get() ?: main.get()

    /** The id that R.java gives [name]. */
    private fun id(name: String) = R.id::class.java.getField(name).getInt(null)

    private fun <T : View> view(name: String): T = activity.findViewById(id(name))

    private fun command(line: String) {
        // Appending an empty string gives a command without an argument an empty rest, so back
        // becomes (back, empty) instead of failing to destructure.
        val (verb, rest) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
        when (verb) {
            "udp" -> Tuner.send(rest)
            "gps" -> if (rest == "on" || rest == "off") {
                // gps on and gps off switch the provider; any other argument must be three
                // numbers: latitude, longitude and altitude.
                shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, rest == "on")
            } else {
                rest.split(" ").map { it.toDouble() }.let { gpsFix(it[0], it[1], it[2]) }
            }
            "tap" -> view<View>(rest).performClick()
            "hold" -> view<View>(rest).performLongClick()
            "type" -> rest.split(" ", limit = 2).let { view<EditText>(it[0]).setText(it.getOrElse(1) { "" }) }
            "menu" -> main.get().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id(rest), 0)
            // As the spinner's drop-down list does when a person taps an item: its listener runs on layout.
            "pick" -> rest.split(" ", limit = 2).let { (id, item) ->
                val spinner = view<Spinner>(id)
                val items = (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }
                // An item that is not in the list stops the command with a message listing the
                // spinner's items.
                spinner.setSelection(items.indexOf(item).also { if (it < 0) error("no item $item in $id: ${items.joinToString()}") })
            }
            "check" -> view<RecyclerView>("logFilesRecyclerView").findViewHolderForAdapterPosition(rest.toInt() - 1)!!
                .itemView.findViewById<CheckBox>(R.id.fileCheckBox).performClick()
            "dialog" -> ShadowDialog.getLatestDialog().findViewById<Button>(
                mapOf("positive" to android.R.id.button1, "negative" to android.R.id.button2, "neutral" to android.R.id.button3)[rest]!!
            ).performClick()
            "back" -> activity.onBackPressed()
            else -> println("! unknown command: $verb")
        }
    }

    /** Runs what is due on the main looper, its clock kept in step with real time, and does Android's part. */
    private fun turn() {
        // A vibration seen at any turn is kept until settle prints it, since isVibrating may be
        // false again by then.
        vibrated = vibrated || shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating
        val now = System.currentTimeMillis()
        // Idling for the real time since the last turn lets delayed posts run at the real time
        // they were due.
        looper.idleFor(Duration.ofMillis(now - lastTurn))
        lastTurn = now
        val android = shadowOf(app)
        // A start request from the app becomes a service instance that is created and given one
        // start command.
        android.nextStartedService?.let { service = Robolectric.buildService(LocationUpdatesService::class.java, it).create().startCommand(0, 1) }
        android.nextStoppedService?.let { service?.destroy(); service = null }
        // Only starts of UploadActivity are carried out. MainActivity is paused and stopped, as
        // when another screen covers it.
        android.nextStartedActivity?.let {
            if (it.component?.className == UploadActivity::class.java.name) {
                main.pause().stop()
                upload = Robolectric.buildActivity(UploadActivity::class.java, it).setup()
            }
        }
        // When the upload screen finishes, it is destroyed and MainActivity comes back through
        // restart, start and resume.
        if (upload?.get()?.isFinishing == true) {
            upload!!.pause().stop().destroy()
            upload = null
            main.restart().start().resume()
        }
    }

    /** Lets UDP data, lookups, uploads and dialogs move on for a moment, then prints the screen. */
    private fun settle() {
        // About 75 turns of 20 ms give background threads and the looper time to work before the
        // screen is printed.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            turn()
        }
        println("== ${activity.javaClass.simpleName}" + if (service != null) " (notification: Location Tracking Active)" else "")
        if (upload == null) {
            val menu = main.get().findViewById<Toolbar>(R.id.toolbar).menu
            println("  menu: " + (0 until menu.size()).joinToString(", ") { menu.getItem(it).run { if (isCheckable) "$title [${if (isChecked) "x" else " "}]" else "$title" } })
        }
        dump(activity.window.decorView, "  ")
        // A toast is printed only if it has not been printed before, compared by identity, since
        // the latest toast stays the latest until another one is made.
        ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let {
            lastToast = it
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        if (vibrated) println("  vibrated")
        vibrated = false
        // A dialog is dumped only while it shows; a dismissed one stays the latest dialog.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("  dialog:")
            dump(it.window!!.decorView, "    ")
        }
    }

    private fun dump(v: View, indent: String) {
        if (!v.isShown) return
        // Only ids whose top byte is 0x7f get their entry name as a prefix; other views print
        // without one.
        val id = if (v.id > 0 && v.id ushr 24 == 0x7f) v.resources.getResourceEntryName(v.id) + ": " else ""
        // Order matters: CompoundButton and EditText are TextViews, and Spinner and TableLayout
        // are ViewGroups, so each must be matched before its wider type.
        when (v) {
            is TableLayout -> {
                // A table counts as red when the text of its first row's first cell has the
                // holo_red_dark colour.
                val red = ((v.getChildAt(0) as? TableRow)?.getChildAt(0) as? TextView)?.currentTextColor == app.getColor(android.R.color.holo_red_dark)
                println("$indent$id${if (red) " (red)" else ""}")
                rows(v).forEach { println("$indent  $it") }
            }
            is Spinner -> println("$indent$id${v.selectedItem}")
            is CompoundButton -> println("$indent$id[${if (v.isChecked) "x" else " "}] ${v.text}")
            is EditText -> println("$indent$id${v.text.ifEmpty { "(${v.hint})" }}")
            is TextView -> if (v.text.isNotEmpty()) println("$indent$id${v.text.toString().replace("\n", " ")}${if (v.isEnabled) "" else " (disabled)"}")
            is ViewGroup -> for (i in 0 until v.childCount) dump(v.getChildAt(i), indent)
        }
    }

    private fun report(logs: File, urds: File) {
        for ((what, dir) in listOf("log files" to logs, "URDS copies" to urds, "kept by the upload stand-in" to uploaded)) {
            println("$what: $dir")
            // listFiles gives null for a folder that does not exist, so only its heading is
            // printed.
            dir.listFiles()?.sorted()?.forEach { file ->
                println("  ${file.name} (${file.length()} bytes)")
                // Files ending in .gz are decompressed before printing, and empty lines are left
                // out.
                val text = if (file.name.endsWith(".gz")) GZIPInputStream(file.inputStream()).reader().readText() else file.readText()
                text.lines().filter { it.isNotEmpty() }.forEach { println("    $it") }
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 3) { "usage: start.sh LAT LON ALT [COMMAND-FILE]" }
            System.setProperty("launcher.args", args.joinToString("\n"))
            // run() normally ends the process itself through exitProcess. The lines below run only
            // when it fails before that; failures are then printed and the exit status is 1.
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
