package cyveto.app

import android.os.Looper
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Turns the main looper until [done] holds, while the app's IO threads work; fails after [ms]. */
fun waitFor(ms: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The text of each row of a table, its cells joined by "|". */
fun rows(table: TableLayout): List<String> = (0 until table.childCount).map { i ->
    val row = table.getChildAt(i) as TableRow
    (0 until row.childCount).joinToString("|") { (row.getChildAt(it) as TextView).text.toString().trim() }
}
