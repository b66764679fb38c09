/*
 * Parses one comma-separated UDP line and shows its frequency, PI code, signal and PS text in the
 * first four rows of the UDP table. Fields 0 and 1 go to the activity's date and time parser. A
 * usable PI starts a coroutine transmitter lookup whose result is applied on the main thread. With
 * auto logging on, the line is buffered for logging. lastFrequency and lastPiCode are written
 * last, since each check compares against the previous packet.
 */
package cyveto.app

import android.util.Log
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Intern: UDP-Pakete verarbeiten
private class UdpPacketHandler(private val receivedData: String, private val activity: MainActivity, private val udpTable: TableLayout) { fun run() {
    try {
        val dataParts = receivedData.split(",")
        // Seven fields are needed to reach the signal at index 6; shorter lines fall through to
        // the invalid-data toast.
        if (dataParts.size >= 7) {
            val originalDate = dataParts[0].trim()
            val originalTime = dataParts[1].trim()
            activity.parseIncomingDateTime(originalDate, originalTime)

            val frequency = if (dataParts.size > 4) dataParts[4].trim() else ""
            val udpPiInfo = if (dataParts.size > 5) dataParts[5].trim() else ""
            val signal = if (dataParts.size > 6) dataParts[6].trim() else ""
            // PS text sits at index 14, so a line with 7 to 14 fields leaves the PS cell empty.
            val psInfo = if (dataParts.size > 14) dataParts[14].trim() else ""

            val freqDisplay = if (frequency.isNotEmpty()) "$frequency MHz" else ""

            // Each non-empty value gets two leading spaces; an empty value clears its cell.
            val tefValues = listOf(
                if (freqDisplay.isNotEmpty()) "  $freqDisplay" else "",
                if (udpPiInfo.isNotEmpty()) "  $udpPiInfo" else "",
                if (signal.isNotEmpty()) "  $signal" else "",
                if (psInfo.isNotEmpty()) "  $psInfo" else ""
            )

            // Index i matches the Frequency, PI-Code, Signal and PS-Info rows that prepareUdpTable
            // adds first; column 1 is their value cell.
            for (i in tefValues.indices) {
                val row = udpTable.getChildAt(i) as? TableRow
                (row?.getChildAt(1) as? TextView)?.apply {
                    text = tefValues[i]
                    setTextColor(activity.getOutputTextColor())
                }
            }

            // A PI of 0000 counts as no PI, the same as an empty one.
            if (frequency.isNotEmpty() && udpPiInfo.isNotEmpty() && udpPiInfo != "0000") {
                // The previous frequency's transmitter ID must not be buffered or logged for this one.
                if (frequency != activity.lastFrequency) activity.txId = ""
                activity.lifecycleScope.launch {
                    val tx = TxDataFetcher.fetchTx(
                        frequency.toDoubleOrNull() ?: 0.0,
                        udpPiInfo,
                        psInfo,
                        activity.currentLatitude ?: 0.0,
                        activity.currentLongitude ?: 0.0
                    )
                    withContext(Dispatchers.Main) {
                        // A null result leaves the earlier txId and sender rows as they were, and a
                        // result that comes after the frequency changed is dropped.
                        if (tx != null && frequency == activity.lastFrequency) {
                            Log.d("MainActivity", "Transmitter gefunden: ${tx.station} in ${tx.city} (${tx.itu})")
                            // Speichere ID global für später (z.B. Logging)
                            activity.txId = tx.id
                            Log.d("MainActivity", "✅ txId global stored: ${activity.txId}")
                            // The line buffered for this frequency came before its result.
                            if (activity.bufferedFrequency == frequency) activity.bufferedTxId = tx.id
                            activity.updateSenderData(tx, udpPiInfo)
                        }
                    }
                }
            } else if (frequency != activity.lastFrequency) {
                activity.txId = ""
                activity.updateSenderData(null, udpPiInfo)
            }

            if (activity.autoLogging) {
                // lastFrequency still holds the previous packet's frequency here, because it is
                // updated only at the end.
                val freqChanged = frequency != activity.lastFrequency
                val piIsValid = udpPiInfo.isNotEmpty() && udpPiInfo != "0000"
                if (freqChanged) {
                    val logToggleButton = activity.findViewById<Button>(R.id.logToggleButton)
                    // Flushing comes before the buffer is overwritten below, so the previous
                    // frequency's line is not lost.
                    activity.flushBufferedDataIfNeeded(logToggleButton)
                }
                if (piIsValid) {
                    activity.bufferedData = receivedData
                    activity.bufferedFrequency = frequency
                    // The lookup launched above finishes later, so txId may still be empty; the
                    // result then sets bufferedTxId.
                    activity.bufferedTxId = activity.txId
                }
            }
            // The lookup coroutine reads lastFrequency after this runs, so its result is dropped
            // once a later packet sets another frequency.
            activity.lastFrequency = frequency
            activity.lastPiCode = udpPiInfo
        } else {
            Toast.makeText(activity, "Invalid UDP data received: $receivedData", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(activity, "Error processing UDP data: ${e.message}", Toast.LENGTH_LONG).show()
    }
} }

internal fun showReceivedUdp(receivedData: String, activity: MainActivity, udpTable: TableLayout) =
    UdpPacketHandler(receivedData, activity, udpTable).run()
