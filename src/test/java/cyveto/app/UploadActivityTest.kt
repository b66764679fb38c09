/*
 * Robolectric tests that drive UploadActivity only through its views and check the toasts, dialogs
 * and files it leaves behind. Each test first writes CSV logs into the app's downloads/logs folder
 * with log(), then opens the activity with open(). It ticks rows by adapter position and clicks
 * the upload, download or delete button. Uploads go to a StubServer, which pointAppHere() makes
 * reachable by setting system properties. Background work is awaited with waitFor until the
 * expected toast text shows.
 */
package cyveto.app

import android.app.ProgressDialog
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cyveto.stubs.StubServer
import java.io.File
import java.nio.file.Files
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class UploadActivityTest {
    /**
     * Logs live under the app-specific external downloads folder, while urds is in the public
     * Downloads folder, where the download and copy-on-upload paths put their files.
     */
    private val downloads = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    /**
     * mkdirs runs when the test instance is built, so log() can write before any activity exists.
     */
    private val logs = File(downloads, "logs").apply { mkdirs() }
    private val urds = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "URDS")

    /** A log file [age] seconds old. */
    private fun log(name: String, text: String, age: Int = 0) = File(logs, name).apply {
        writeText(text)
        // Backdating gives a fixed order. With age 20 and age 10, the first file is 10000 ms
        // older, so it is listed second.
        setLastModified(System.currentTimeMillis() - age * 1000L)
    }

    /**
     * setup() takes the activity through create, start and resume before returning it.
     */
    private fun open() = Robolectric.buildActivity(UploadActivity::class.java).setup().get()

    private val UploadActivity.list get() = findViewById<RecyclerView>(R.id.logFilesRecyclerView)

    /**
     * Only rows attached to the RecyclerView are read, so this sees laid-out rows only, which is
     * enough for the short lists used here.
     */
    private fun UploadActivity.names() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.fileNameTextView).text.toString() }

    private fun UploadActivity.tick(vararg positions: Int) = positions.forEach {
        // Positions follow the displayed order, newest first, so with ages 20 and 10, position 0
        // is b.csv. If the row is not laid out, the view holder is null and !! fails the test.
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<CheckBox>(R.id.fileCheckBox).performClick()
    }

    private fun UploadActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun UploadActivity.button(id: Int) = findViewById<Button>(id)

    /**
     * The default omId is all digits and valid. The mixed-case email is expected lowercased in the
     * uploaded header.
     */
    private fun UploadActivity.fillForm(omId: String = "1234") {
        type(R.id.omIdEditText, omId)
        type(R.id.emailEditText, "Me@Mail.example")
        type(R.id.userInfoEditText, "Rx")
        type(R.id.descriptionEditText, "Desc")
    }

    @Test
    fun emptyListDisablesAllButtons() {
        val activity = open()
        for (id in listOf(R.id.uploadButton, R.id.downloadButton, R.id.deleteButton)) {
            assertFalse(activity.button(id).isEnabled)
        }
        // An empty list leaves every button disabled and also produces this toast.
        assertTrue(ShadowToast.showedToast("No log files found."))
    }

    @Test
    fun listsNonEmptyCsvFilesNewestFirst() {
        log("old.csv", "30,old\n", age = 20)
        log("new.CSV", "30,new\n", age = 10)
        log("empty.csv", "")
        log("notes.txt", "not a log")
        // The upper-case .CSV is accepted, while the zero-byte CSV and the .txt file are dropped.
        // new.CSV at 10 s comes before old.csv at 20 s.
        assertEquals(listOf("new.CSV", "old.csv"), open().names())
    }

    @Test
    fun formEnablesUploadOnlyWhenValidAndComesBackFromPreferences() {
        log("a.csv", "30,a\n")
        val activity = open()
        activity.fillForm(omId = "12a")
        activity.tick(0)
        // With a non-digit omId only upload stays off, because download and delete need just a
        // ticked file.
        assertEquals(listOf(false, true, true), listOf(R.id.uploadButton, R.id.downloadButton, R.id.deleteButton).map { activity.button(it).isEnabled })
        activity.type(R.id.omIdEditText, "1234")
        assertTrue(activity.button(R.id.uploadButton).isEnabled)
        activity.type(R.id.emailEditText, "me@mail")
        // "me@mail" disables upload again even though the omId is now valid.
        assertFalse(activity.button(R.id.uploadButton).isEnabled)
        activity.findViewById<CheckBox>(R.id.copyUploadedFilesCheckBox).isChecked = true

        // A second activity reads back what the first one typed and ticked, including the email
        // that failed validation.
        val again = open()
        assertEquals("1234", again.findViewById<EditText>(R.id.omIdEditText).text.toString())
        assertEquals("me@mail", again.findViewById<EditText>(R.id.emailEditText).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.copyUploadedFilesCheckBox).isChecked)
    }

    @Test
    fun uploadSendsHeaderAndRowsAsOneGzipAndCopiesBothFiles() {
        val kept = Files.createTempDirectory("kept").toFile()
        // The gzip the stub accepts is kept in this temporary folder, so the test can read back
        // exactly what was sent.
        val server = StubServer(kept).apply { pointAppHere() }
        log("a.csv", "30,a\n", age = 20)
        log("b.csv", "30,b\n", age = 10)
        val activity = open()
        activity.fillForm()
        activity.findViewById<CheckBox>(R.id.copyUploadedFilesCheckBox).isChecked = true
        activity.tick(0, 1)
        activity.button(R.id.uploadButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Upload successful." }
        server.close()

        // single() asserts that two ticked logs produce one uploaded file.
        val gz = kept.listFiles()!!.single()
        // The header lines come first, then the rows in tick order, so b's row comes before a's.
        assertEquals(
            "10,\"me@mail.example\"\n11,\"1234\",\"Rx\"\n111,\"URDS App Uploader\"\n112,\"TEF Logging App Version 1.3\"\n" +
                "12,\"Desc\"\n13,\"Public\",\"\"\n14,\"Fixed\"\n15,\"0,0,0,\"\n30,b\n30,a\n",
            GZIPInputStream(gz.inputStream()).reader().readText()
        )
        // With copy ticked, urds holds both the gzip and the plain combined file, whose name is
        // the gzip's name without .gz.
        assertEquals(setOf(gz.name, gz.name.removeSuffix(".gz")), urds.list()!!.toSet())
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        // The progress dialog ends at 100 of a maximum of 100.
        assertEquals(listOf(100, 100), listOf(progress.max, progress.progress))
    }

    @Test
    fun uploadWithoutCopyDropsTheGzipAndARefusedUploadFails() {
        val server = StubServer(Files.createTempDirectory("kept").toFile()).apply { pointAppHere() }
        log("a.csv", "30,a\n")
        val activity = open()
        activity.fillForm()
        activity.tick(0)
        activity.button(R.id.uploadButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Upload successful." }
        // Without copy, only the combined .csv stays in the uploads folder and the gzip is gone.
        assertEquals(listOf("csv"), File(downloads, "uploads").listFiles()!!.map { it.extension })

        // The URL is changed after the activity opened. The stub answers 404 for this path, and
        // the failure toast shows the URL is read again for each upload.
        System.setProperty("cyveto.uploadUrl", server.url("/elsewhere"))
        activity.button(R.id.uploadButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Upload failed." }
        server.close()
    }

    @Test
    fun uploadReportsASelectedFileThatCannotBeRead() {
        val a = log("a.csv", "30,a\n")
        val activity = open()
        activity.fillForm()
        activity.tick(0)
        // The row stays ticked while its file is gone, so building the combined file fails.
        a.delete()
        activity.button(R.id.uploadButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Error creating combined file." }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // After the error the dialog is dismissed and upload can be tried again.
        assertTrue(activity.button(R.id.uploadButton).isEnabled)
    }

    @Test
    fun downloadCopiesTheTickedFilesToUrdsAndCountsThem() {
        log("a.csv", "30,a\n", age = 20)
        log("b.csv", "30,b\n", age = 10)
        val activity = open()
        activity.tick(0, 1)
        activity.button(R.id.downloadButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Download complete: 2 of 2 files downloaded successfully." }
        // The contents arrive in urds unchanged and under the same names.
        assertEquals(listOf("30,a\n", "30,b\n"), listOf("a.csv", "b.csv").map { File(urds, it).readText() })
    }

    @Test
    fun deleteAsksFirstThenDeletesTheTickedFilesAndReloads() {
        val a = log("a.csv", "30,a\n", age = 20)
        val b = log("b.csv", "30,b\n", age = 10)
        val activity = open()
        activity.tick(0)
        // Cancelling comes first, so the test can show that nothing is deleted until the user
        // confirms.
        for ((answer, bStays) in listOf(AlertDialog.BUTTON_NEGATIVE to true, AlertDialog.BUTTON_POSITIVE to false)) {
            activity.button(R.id.deleteButton).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
            // Idling the main looper runs the work posted by the dialog click, which is the
            // deletion and the reload.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(bStays, b.exists())
        }
        assertTrue(a.exists())
        // Position 0 was b.csv, so only b is deleted, and the reloaded list shows just a.csv.
        assertEquals(listOf("a.csv"), activity.names())
    }
}
