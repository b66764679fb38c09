package cyveto.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Diese Klasse verwaltet den Datenabruf, das Parsing und die anschließende Analyse
 * von Sendedaten der Radiostationen von maps.fmdx.org.
 *
 * Sie realisiert zwei Hauptfunktionen:
 * 1. Abrufen der Sender basierend auf der abgestimmten Frequenz, RDS-Programm-ID (PI)
 * und aktuellen GPS-Koordinaten.
 * 2. Implementierung eines Algorithmus zur Bestimmung, welcher der gefundenen Sender der wahrscheinlichste ist.
 * Dies geschieht über ein gewichtetes Scoring-System, das Sendeleistung (ERP) und physikalische
 * Entfernung kombiniert.
 *
 * Die Klasse enthält außerdem eine Logik zur Erkennung von Sporadic-E-Bedingungen
 * sowie ein Fallback-System über regionale "Piregs"-Daten, falls
 * kein Treffer über den exakten PI-Code gefunden wird.
 */
object TxDataFetcher {

    private const val TAG = "TxDataFetcher"

    private const val fetchInterval = 1000L      // Mindestintervall für API-Abrufe (1 Sekunde)
    private const val esFetchInterval = 300000L  // Intervallzeit für ES-Status-Abfrage (300 Sek.)

    private var lastFetchTime = 0L               // Zeitstempel des letzten Haupt-Abrufs
    private var esSwitchCacheValue = false        // Zwischengespeicherter ES-Status (an/aus)
    private var esSwitchCacheLastCheck = 0L      // Zeitstempel der letzten ES-Statusprüfung

    private val client = OkHttpClient()          // HTTP-Client
    private val cachedData = mutableMapOf<Double, JSONObject>() // Speicher für API-Antworten

    /**
     * Führt einen kontinuierlichen Abruf von Sendedaten in einem festen Intervall (alle 1 Sek.) durch.
     * Die gefundenen Daten werden im Log ausgegeben.
     *
     * @param freqProvider Lambda-Funktion, die die aktuelle Frequenz liefert.
     * @param piCodeProvider Lambda-Funktion, die den hexadezimalen PI-Code liefert.
     * @param rdsPsProvider Lambda-Funktion, die den Rohtext des RDS-Programmdienstes liefert.
     * @param latProvider Lambda-Funktion für die aktuelle Latitude.
     * @param lonProvider Lambda-Funktion für die aktuelle Longitude.
     */
    suspend fun continuousFetch(
        freqProvider: () -> Double,
        piCodeProvider: () -> String,
        rdsPsProvider: () -> String,
        latProvider: () -> Double,
        lonProvider: () -> Double
    ) {
        // Runs until the coroutine is cancelled; a failed fetch gives null and the loop goes on.
        // Each pass takes at least one second plus the fetch time.
        while (true) {
            val freq = freqProvider()
            val piCode = piCodeProvider()
            val rdsPs = rdsPsProvider()
            val currentLat = latProvider()
            val currentLon = lonProvider()

            Log.d(TAG, "ContinuousFetch: freq=$freq, piCode=$piCode, rdsPs=$rdsPs, currentLat=$currentLat, currentLon=$currentLon")
            val result = fetchTx(freq, piCode, rdsPs, currentLat, currentLon)
            if (result != null) {
                Log.d(TAG, "Ergebnis: $result")
            } else {
                Log.d(TAG, "Kein Treffer gefunden oder Abruf übersprungen.")
            }
            delay(fetchInterval) // Warte 1 Sekunde
        }
    }

    /**
     * Datenklasse zur strukturierten Rückgabe der gefundenen Sender-Details.
     *
     * @param station Name des Senders (z.B. "Radio 1").
     * @param pol Polarisation.
     * @param erp Sendeleistung (ERP).
     * @param city Standortname des Senders.
     * @param itu ITU-Ländercode.
     * @param distance Berechnete Entfernung in Kilometern vom Nutzer-Standort.
     * @param azimuth Winkel zum Sender (0-359°).
     * @param id API-interne ID des Senders.
     * @param pi RDS Programm-ID als Hex-String.
     * @param foundStation Flag, ob ein gültiger Sender zugeordnet werden konnte.
     * @param reg Flag, ob der Sender über das Fallback "Piregs" gefunden wurde (statt exakter PI-Match).
     */
    data class TxResult(
        val station: String,
        val pol: String,
        val erp: String,
        val city: String,
        val itu: String,
        val distance: String,
        val azimuth: String,
        val id: String,
        val pi: String,
        val foundStation: Boolean,
        val reg: Boolean
    )

    /**
     * Hilfsklasse für Entfernungs- und Winkelberechnungen (Haversine-Formel).
     */
    data class HaversineResult(val distanceKm: Double, val azimuth: Double)

    /**
     * Berechnet die Großkreisentfernung zwischen zwei Koordinaten sowie den Azimut (Ausrichtung).
     * Basiert auf der Haversine-Formel für eine kugelförmige Erde.
     *
     * @param lat1/lon1 Koordinaten des Empfängers.
     * @param lat2/lon2 Koordinaten des Senders.
     * @return HaversineResult mit Distanz in km und Winkel in Grad.
     */
    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): HaversineResult {
        /**
         * Mean Earth radius in km, so the distance is in km.
         */
        val R = 6371.0 // Erdradius
        val dLat = deg2rad(lat2 - lat1)
        val dLon = deg2rad(lon2 - lon1)
        val a = sin(dLat / 2).pow(2.0) +
                cos(deg2rad(lat1)) * cos(deg2rad(lat2)) *
                sin(dLon / 2).pow(2.0)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val distance = R * c

        val y = sin(dLon) * cos(deg2rad(lat2))
        val x = cos(deg2rad(lat1)) * sin(deg2rad(lat2)) - sin(deg2rad(lat1)) * cos(deg2rad(lat2)) * cos(dLon)
        /**
         * atan2 returns -180..180 degrees. Adding 360 and taking the remainder maps this to
         * 0..<360, so -90 becomes 270.
         */
        val azimuth = (atan2(y, x) * 180 / PI + 360) % 360

        Log.d(TAG, "Haversine: distance=$distance km, azimuth=$azimuth°")
        return HaversineResult(distance, azimuth)
    }

    /** Hilfsfunktion zur Umrechnung von Grad in Bogenmaß (Rad). */
    private fun deg2rad(deg: Double): Double = deg * (PI / 180.0)

    /**
     * Ruft Sendedaten über das Netz ab und identifiziert den passendsten Sender.
     *
     * Algorithmus:
     * - Prüft Sporadic-E-Status via API.
     * - Sucht nach exaktem PI-Match in der Senderliste.
     * - Falls kein PI-Match: Fallback auf "Piregs" (regionale Sendergruppen).
     * - Berechnet einen finalen Score pro Station (logarithmierte ERP / Distanz, plus Bonus).
     * - Gibt den Sender mit dem höchsten Score zurück.
     *
     * @param freq Abgestimmte Frequenz in MHz.
     * @param piCode Hexadezimaler RDS-PI-Code (z.B. "D311").
     * @param rdsPs RDS Programm-Service-Name (8 Zeichen).
     * @param currentLat Aktuelle Latitude des Empfängers.
     * @param currentLon Aktuelle Longitude des Empfängers.
     * @return TxResult bei Erfolg, andernfalls null
     */
    suspend fun fetchTx(
        freq: Double, // muss mindestens 87.0 sein
        piCode: String,
        rdsPs: String,
        currentLat: Double,
        currentLon: Double
    ): TxResult? {
        val myPiCode = piCode.trim()
        val myRdsPs = rdsPs.trim()
        Log.d(TAG, "fetchTx aufgerufen: freq=$freq, piCode=$myPiCode, rdsPs=$myRdsPs, currentLat=$currentLat, currentLon=$currentLon")
        if (myPiCode.isEmpty() || myRdsPs.isEmpty()) {
            Log.d(TAG, "Fehlende Parameter: piCode='${myPiCode}', rdsPs='${myRdsPs}'. Abbruch fetchTx.")
            return null
        }
        val now = System.currentTimeMillis()
        if (now - lastFetchTime < fetchInterval || freq < 87.0) {
            Log.d(TAG, "Fetch übersprungen (Intervall oder ungültige Frequenz)")
            return null
        }
        // The timestamp is set before the request, so a failed or throwing request still counts
        // against the one-second interval. Calls rejected above do not move it.
        lastFetchTime = now

        // The cache is keyed on the exact Double frequency and is never cleared, so each frequency
        // is downloaded once per process.
        return try {
            val data = if (cachedData.containsKey(freq)) {
                Log.d(TAG, "Daten für freq=$freq aus Cache geladen")
                cachedData[freq]!!
            } else {
                val url = System.getProperty("cyveto.txListUrl", "https://maps.fmdx.org/api/") + "?freq=$freq"
                Log.d(TAG, "Hole Daten von URL: $url")
                val request = Request.Builder().url(url).build()
                withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { response ->
                        Log.d(TAG, "API Response-Code: ${response.code}")
                        val body = response.body?.string() ?: ""
                        Log.d(TAG, "API Response-Body: $body")
                        // An empty or non-JSON body throws here and ends in the catch below. Only
                        // a parsed response is cached.
                        JSONObject(body).also {
                            cachedData[freq] = it
                            Log.d(TAG, "Daten für freq=$freq erfolgreich geladen")
                        }
                    }
                }
            }

            processData(data, myPiCode, myRdsPs, currentLat, currentLon)
        } catch (e: Exception) {
            // A failed request, an unreadable body or a response that processData can't read
            // gives null, like no match, so the callers' lookups go on.
            Log.e(TAG, "Fehler beim Abruf der Senderdaten: ${e.message}")
            null
        }
    }

    /**
     * Interne Verarbeitungslogik für das JSON-Element, um den besten Treffer zu finden.
     */
    private suspend fun processData(
        data: JSONObject,
        piCode: String,
        rdsPs: String,
        currentLat: Double,
        currentLon: Double
    ): TxResult? {
        Log.d(TAG, "processData aufgerufen mit piCode=$piCode und rdsPs=$rdsPs")
        var matchingStation: JSONObject? = null
        var matchingCity: JSONObject? = null
        // Starts at negative infinity so the first finite score always replaces it.
        var maxScore = Double.NEGATIVE_INFINITY
        var txAzimuth = 0.0
        var maxDistance = 0.0
        // Evaluated once per call, before scoring. The value comes from checkEs and is cached for
        // five minutes.
        val esMode = checkEs(currentLat, currentLon)
        var detectedByPireg = false

        /**
         * Bewertet eine Station basierend auf Entfernung und ERP.
         * Je höher die logarithmierte Leistung pro Distanz, desto höher der Score.
         * Im Sporadic-E-Modus werden Stationen ab 500 km nach ihrem Abstand zu 1500 km Entfernung gewichtet.
         */
        fun evaluateStation(
            station: JSONObject,
            city: JSONObject,
            distanceResult: HaversineResult
        ) {
            var distance = distanceResult.distanceKm
            if (esMode && distanceResult.distanceKm > 500) {
                // In Sporadic-E mode, stations beyond 500 km are scored by their distance from
                // 1500 km, so a 1400 km station counts like one at 100 km. A station at exactly
                // 1500 km gives distance 0 and an infinite score.
                distance = abs(distanceResult.distanceKm - 1500.0)
            }
            // A missing or non-positive ERP scores as 1 kW, giving log10(1000) = 3. The returned
            // ERP shows "?" in that case.
            val erp = if (station.has("erp") && station.getDouble("erp") > 0)
                station.getDouble("erp") else 1.0
            val bonus = if (erp >= 5 && distanceResult.distanceKm <= 2500) 0.5 else 0.0
            // Scoring-Algorithmus
            val score = (10 * log10(erp * 1000) / distance) + bonus
            Log.d(TAG, "evaluateStation: score=$score, erp=$erp, distance=${distanceResult.distanceKm}")
            // Strict comparison, so on equal scores the first station evaluated is kept.
            if (score > maxScore) {
                maxScore = score
                txAzimuth = distanceResult.azimuth
                matchingStation = station
                matchingCity = city
                maxDistance = distanceResult.distanceKm
            }
        }

        // Suche über den PI-Code
        val locations = data.getJSONObject("locations")
        // A response without "locations", or a matched city without "lat"/"lon", throws a
        // JSONException out of processData, which fetchTx catches.
        locations.keys().forEach { cityId ->
            val city = locations.getJSONObject(cityId)
            if (city.has("stations")) {
                val stations = city.getJSONArray("stations")
                for (i in 0 until stations.length()) {
                    val station = stations.getJSONObject(i)
                    // PI is compared case-insensitively. The trimmed RDS PS is lowercased with
                    // spaces turned into underscores, and it only has to be contained in the
                    // stored "ps". Entries flagged "extra" are skipped.
                    if (station.optString("pi", "").uppercase() == piCode.uppercase() &&
                        !station.optBoolean("extra", false) && station.has("ps") &&
                        station.getString("ps").lowercase().contains(rdsPs.lowercase().replace(" ", "_"))
                    ) {
                        val cityLat = city.getDouble("lat")
                        val cityLon = city.getDouble("lon")
                        val distanceResult = haversine(currentLat, currentLon, cityLat, cityLon)
                        evaluateStation(station, city, distanceResult)
                        // Reset for every PI match, so the flag only reports the pireg pass.
                        detectedByPireg = false
                    }
                }
            }
        }

        // Fallback über piReg
        if (matchingStation == null) {
            Log.d(TAG, "Kein Treffer über pi gefunden, versuche Fallback über piReg")
            locations.keys().forEach { cityId ->
                val city = locations.getJSONObject(cityId)
                if (city.has("stations")) {
                    val stations = city.getJSONArray("stations")
                    for (i in 0 until stations.length()) {
                        val station = stations.getJSONObject(i)
                        if (station.has("pireg") && station.getString("pireg").uppercase() == piCode.uppercase() &&
                            !station.optBoolean("extra", false) && station.has("ps") &&
                            station.getString("ps").lowercase().contains(rdsPs.lowercase().replace(" ", "_"))
                        ) {
                            val cityLat = city.getDouble("lat")
                            val cityLon = city.getDouble("lon")
                            val distanceResult = haversine(currentLat, currentLon, cityLat, cityLon)
                            evaluateStation(station, city, distanceResult)
                            detectedByPireg = true
                        }
                    }
                }
            }
        }

        if (matchingStation != null && matchingCity != null) {
            Log.d(TAG, "Passende Station gefunden: ${matchingStation.optString("station", "")}")
            // Every "R." in the name is replaced, not only a leading one.
            val station = matchingStation.optString("station", "").replace("R.", "Radio ")
            val pol = matchingStation.optString("pol", "").uppercase()
            val erp = if (matchingStation.has("erp") && matchingStation.getDouble("erp") > 0)
                matchingStation.getDouble("erp").toString() else "?"
            val city = matchingCity.optString("name", "")
            val itu = matchingCity.optString("itu", "")
            // Truncated, not rounded: 123.9 km becomes "123". The same applies to the azimuth.
            val distance = maxDistance.toInt().toString()
            val azimuth = txAzimuth.toInt().toString()
            val id = matchingStation.optString("id", "")
            val pi = matchingStation.optString("pi", "")
            return TxResult(station, pol, erp, city, itu, distance, azimuth, id, pi, true, detectedByPireg)
        } else {
            Log.d(TAG, "Keine passende Station gefunden")
            return null
        }
    }

    /**
     * Prüft den Status von Sporadic-E (ES). Verwendet einen Cache, um API-Anfragen zu minimieren.
     * Berücksichtigt den groben Hemisphären-Check (Nordamerika vs. Europa).
     */
    private suspend fun checkEs(currentLat: Double, currentLon: Double): Boolean {
        Log.d(TAG, "checkEs aufgerufen für currentLat=$currentLat, currentLon=$currentLon")
        val now = System.currentTimeMillis()
        // The check time starts at 0, so the first call always goes past the cache.
        if (now - esSwitchCacheLastCheck < esFetchInterval) {
            Log.d(TAG, "ES-Switch Cache verwendet: $esSwitchCacheValue")
            return esSwitchCacheValue
        }
        // At latitude 20 or below no request is made and the last cached value is returned (false
        // until set). The check time is not updated, so this branch is re-evaluated on every call.
        if (currentLat > 20) {
            // The check time is stored before the request, so after a failure the previous value
            // is kept for another 300 s.
            esSwitchCacheLastCheck = now
            val url = System.getProperty("cyveto.esStatusUrl", "https://fmdx.org/includes/tools/get_muf.php")
            Log.d(TAG, "Hole ES-Daten von URL: $url")
            val request = Request.Builder().url(url).build()
            withContext(Dispatchers.IO) {
                try {
                    client.newCall(request).execute().use { response ->
                        val body = response.body?.string() ?: ""
                        if (body.isNotEmpty()) {
                            try {
                                val json = JSONObject(body)
                                // Longitude below -32 selects the North American entry, otherwise
                                // the European one. Sporadic-E counts as active for any value
                                // other than "No data", and a missing key counts as inactive.
                                esSwitchCacheValue = if (currentLon < -32) {
                                    json.optString("north_america", "No data") != "No data"
                                } else {
                                    json.optString("europe", "No data") != "No data"
                                }
                                Log.d(TAG, "ES-Daten erhalten: $esSwitchCacheValue")
                            } catch (e: Exception) {
                                Log.e(TAG, "Fehler beim Parsen der ES-Daten: ${e.message}")
                            }
                        } else {
                            Log.e(TAG, "Leerer Body beim Abruf der ES-Daten")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception beim Abruf der ES-Daten: ${e.message}")
                }
            }
        }
        return esSwitchCacheValue
    }
}
