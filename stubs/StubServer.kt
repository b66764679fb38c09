// Stand-in for the three HTTP hosts the app talks to, on this machine: the transmitter list
// (/api/?freq=F, from transmitters.json), the Sporadic-E status (/muf) and the log upload server
// (/upload). Every answer is computed from the request, the data file and what it was started with.
package cyveto.stubs

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * [europe] and [northAmerica] are the Sporadic-E values it reports ("No data" where none is
 * active); uploads that it accepts are kept in [uploadDir].
 */
class StubServer(
    private val uploadDir: File,
    private val europe: String = "No data",
    private val northAmerica: String = "No data",
    dataFile: File = File("stubs/transmitters.json")
) : Dispatcher() {
    private val locations = JSONObject(dataFile.readText()).getJSONObject("locations")
    private val server = MockWebServer()

    /** The paths asked, in order. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    fun url(path: String): String = server.url(path).toString()

    /** Points the app's three URL settings at this server. */
    fun pointAppHere() {
        System.setProperty("cyveto.txListUrl", url("/api/"))
        System.setProperty("cyveto.esStatusUrl", url("/muf"))
        System.setProperty("cyveto.uploadUrl", url("/upload"))
    }

    fun close() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request.path
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/api/" -> json(transmittersOn(url.queryParameter("freq")?.toDoubleOrNull()))
            "/muf" -> json(JSONObject().put("europe", europe).put("north_america", northAmerica))
            "/upload" -> upload(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun transmittersOn(freq: Double?): JSONObject {
        val found = JSONObject()
        for (id in locations.keys()) {
            val location = locations.getJSONObject(id)
            val stations = location.getJSONArray("stations")
            val onFreq = JSONArray()
            for (i in 0 until stations.length()) {
                if (stations.getJSONObject(i).getDouble("freq") == freq) onFreq.put(stations.getJSONObject(i))
            }
            if (onFreq.length() > 0) found.put(id, JSONObject(location.toString()).put("stations", onFreq))
        }
        return JSONObject().put("locations", found)
    }

    /** Keeps the file part when it is gzip whose text starts with the header line "10,". */
    private fun upload(request: RecordedRequest): MockResponse {
        val refused = MockResponse().setResponseCode(400)
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return refused
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: return refused
                val name = part.headers["Content-Disposition"]?.substringAfter("filename=\"", "")?.substringBefore('"')
                if (name.isNullOrEmpty()) continue
                val bytes = part.body.readByteArray()
                val text = try {
                    GZIPInputStream(bytes.inputStream()).reader().readText()
                } catch (e: IOException) {
                    return refused
                }
                if (!text.startsWith("10,")) return refused
                uploadDir.mkdirs()
                File(uploadDir, name).writeBytes(bytes)
                return MockResponse().setResponseCode(200)
            }
        }
    }
}
