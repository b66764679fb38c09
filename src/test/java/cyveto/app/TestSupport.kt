/*
 * Helpers shared by the app tests and Launcher: they launch MainActivity, feed GPS locations and
 * tuner lines, wait for results and read tables as text. They turn the Robolectric main looper
 * themselves, so callers see the effects once a helper returns.
 */
package cyveto.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Turns the main looper until [done] holds, while the app's IO threads work; fails after [ms]. */
fun waitFor(ms: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    // The condition is checked first, so a result that is already there returns without turning
    // the looper. A timeout fails with IllegalStateException.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives the app's background threads time between turns.
        Thread.sleep(10)
    }
}

/** The text of each row of a table, its cells joined by "|". */
fun rows(table: TableLayout): List<String> = (0 until table.childCount).map { i ->
    val row = table.getChildAt(i) as TableRow
    (0 until row.childCount).joinToString("|") { (row.getChildAt(it) as TextView).text.toString().trim() }
}

/** A tuner line with the fields the app reads at their indexes. */
fun tunerLine(freq: String, pi: String, ps: String, signal: String = "45 dBf", date: String = "16-12-2026", time: String = "12:00:00") =
    "$date,$time,,,$freq,$pi,$signal,1,0,1,0,10,E0,,$ps,Some text,AF,EON,RTP"

/** Launches MainActivity as a person does after granting location, and waits until its UDP port listens. */
fun launchMain(): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The UDP table has all eight rows once the screen is up.
    waitFor { controller.get().findViewById<TableLayout>(R.id.udpTable).childCount == 8 }
    return controller
}

/** Gives the phone a GPS fix, a second of its clock after the last, so that none is dropped. */
fun gpsFix(lat: Double, lon: Double, alt: Double = 0.0, time: Long = System.currentTimeMillis()) {
    // Advancing the clock by a second makes each location's elapsed time later than the previous
    // one's.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = lat
        it.longitude = lon
        it.altitude = alt
        // time defaults to the wall clock, and the GPS table shows it as UTC.
        it.time = time
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    // Idling delivers the location to the app's listener before the helper returns.
    shadowOf(Looper.getMainLooper()).idle()
}
