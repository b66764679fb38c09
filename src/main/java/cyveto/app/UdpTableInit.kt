/*
 * Clears the UDP table and rebuilds it as eight rows, each a label cell and an empty value cell.
 * The first four are the TEF rows that the packet handler fills by index 0 to 3, so their order
 * must stay fixed; the last four hold sender data.
 */
package cyveto.app

import android.widget.TableLayout
import android.widget.TableRow

// Intern: UDP-Tabelle initialisieren
private class UdpTableInit(private val udpTable: TableLayout, private val activity: MainActivity) { fun run() {
    udpTable.removeAllViews()
    val tefHeaders = listOf("Frequency", "PI-Code", "Signal", "PS-Info")
    for (header in tefHeaders) {
        val row = TableRow(activity)
        row.addView(activity.createCell("$header:", activity.getOutputTextColor()))
        row.addView(activity.createCell("", activity.getOutputTextColor())) // Leerzelle für Daten
        udpTable.addView(row)
    }
    val senderHeaders = listOf("City (ITU)", "Distance", "ERP (Pol)", "Azimuth")
    for (header in senderHeaders) {
        val row = TableRow(activity)
        // The tag marks the four sender rows apart from the TEF rows.
        row.tag = "senderRow"
        row.addView(activity.createCell("$header:", activity.getOutputTextColor()))
        row.addView(activity.createCell("", activity.getOutputTextColor())) // Leerzelle für Daten
        udpTable.addView(row)
    }
} }

internal fun prepareUdpTable(udpTable: TableLayout, activity: MainActivity) = UdpTableInit(udpTable, activity).run()
