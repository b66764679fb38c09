/*
 * Lets the user pick non-empty CSV logs from the app's external logs folder and upload, download
 * or delete them, keeping the form fields in SharedPreferences. onCreate restores saved values and
 * calls initializeViews, which builds the adapter, before attaching any listener that reads it.
 * Each text, spinner or selection change runs validateAndUpdateButtons to keep the buttons'
 * enabled state and colors in step. An upload runs on an IO coroutine: the selected logs are
 * joined under a generated CSV header, gzipped and posted as multipart form data with percent
 * progress from CountingRequestBody. After a successful upload the files are either copied to the
 * public URDS folder or the gzip is removed.
 */
package cyveto.app

import android.app.ProgressDialog
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * All view references are lateinit and bound in onCreate, and the adapter is replaced each time
 * the list reloads, so code must read the adapter field fresh rather than keep an old reference.
 */
class UploadActivity : AppCompatActivity() {

    // ==========================================================
    // 1) VIEW REFERENCES
    // ==========================================================
    private lateinit var recyclerView: RecyclerView
    /**
     * Set only in loadLogFiles; validateAndUpdateButtons and the button handlers read it, so none
     * of them may run before initializeViews has been called.
     */
    private lateinit var adapter: LogFileAdapter

    /**
     * Internal rather than private, so other code in the module can reach the buttons; inside this
     * class their enabled state is driven by validateAndUpdateButtons.
     */
    internal lateinit var uploadButton: Button
    internal lateinit var downloadButton: Button
    internal lateinit var deleteButton: Button

    private lateinit var uploadProgressDialog: ProgressDialog

    private lateinit var omIdEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var userInfoEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var publicationModeSpinner: Spinner
    private lateinit var operatingModeSpinner: Spinner
    private lateinit var copyUploadedFilesCheckBox: CheckBox

    // ==========================================================
    // 2) SHARED PREFERENCES / PERSISTENCE KEYS
    // ==========================================================
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Private preference file and keys for the four text fields and the checkbox; text is stored
     * raw and untrimmed, and isFormValid trims it when it reads the fields.
     */
    private val PREFS_NAME = "com.example.udpserver.UPLOAD_PREFS"
    private val KEY_OMID = "key_omid"
    private val KEY_EMAIL = "key_email"
    private val KEY_USER_INFO = "key_user_info"
    private val KEY_DESCRIPTION = "key_description"
    private val KEY_COPY_UPLOADED = "key_copy_uploaded_files"

    /**
     * Subfolder created under the public Downloads directory by getURDSDirectory.
     */
    private val URDS_FOLDER_NAME = "URDS"

    // ==========================================================
    // 3) LOG FILES LIST
    // ==========================================================
    private var logFiles: List<LogFile> = emptyList()

    // ==========================================================
    // 4) LIFECYCLE CALLBACKS
    // ==========================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)

        // Bind views
        recyclerView = findViewById(R.id.logFilesRecyclerView)
        uploadButton = findViewById(R.id.uploadButton)
        downloadButton = findViewById(R.id.downloadButton)
        deleteButton = findViewById(R.id.deleteButton)
        uploadProgressDialog = ProgressDialog(this)

        omIdEditText = findViewById(R.id.omIdEditText)
        emailEditText = findViewById(R.id.emailEditText)
        userInfoEditText = findViewById(R.id.userInfoEditText)
        descriptionEditText = findViewById(R.id.descriptionEditText)
        publicationModeSpinner = findViewById(R.id.publicationModeSpinner)
        operatingModeSpinner = findViewById(R.id.operatingModeSpinner)
        copyUploadedFilesCheckBox = findViewById(R.id.copyUploadedFilesCheckBox)

        // Load persisted state
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // Populate fields from SharedPreferences
        omIdEditText.setText(sharedPreferences.getString(KEY_OMID, ""))
        // Fields are filled before setInputListeners attaches its TextWatchers, so restoring the
        // values neither writes them back nor triggers validation before the adapter exists.
        emailEditText.setText(sharedPreferences.getString(KEY_EMAIL, ""))
        userInfoEditText.setText(sharedPreferences.getString(KEY_USER_INFO, ""))
        descriptionEditText.setText(sharedPreferences.getString(KEY_DESCRIPTION, ""))
        // The checkbox is set before its listener is attached below, so restoring it does not
        // rewrite the preference.
        copyUploadedFilesCheckBox.isChecked = sharedPreferences.getBoolean(KEY_COPY_UPLOADED, false)

        // Set up spinners
        ArrayAdapter.createFromResource(
            this,
            R.array.publication_modes,
            android.R.layout.simple_spinner_item
        ).also { spinnerAdapter ->
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Both spinners take their entries from string-array resources, and the selected
            // entry's text is later written verbatim into the CSV header.
            publicationModeSpinner.adapter = spinnerAdapter
        }

        ArrayAdapter.createFromResource(
            this,
            R.array.operating_modes,
            android.R.layout.simple_spinner_item
        ).also { spinnerAdapter ->
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            operatingModeSpinner.adapter = spinnerAdapter
        }

        // Persist the checkbox state
        copyUploadedFilesCheckBox.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferences.edit().putBoolean(KEY_COPY_UPLOADED, isChecked).apply()
        }

        // Initialize UI + listeners
        initializeViews()
        // Must come after initializeViews, because the spinner selection callbacks, which can fire
        // once layout happens, call validateAndUpdateButtons and need the adapter.
        setInputListeners()

        // Button listeners
        uploadButton.setOnClickListener {
            Log.d("UploadActivity", "Upload button clicked")

            // The button is already disabled when either check fails, but the checks are repeated
            // here; each failure shows a toast and returns before any dialog opens.
            val selectedFiles = adapter.getSelectedFiles()

            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, "Please select at least one file.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // isFormValid does not say which field failed, so the toast names both the OMID and
            // the email.
            if (!isFormValid()) {
                Toast.makeText(this, "Please enter a valid OMID and email address.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            uploadSelectedFiles(selectedFiles)
        }

        // Download and delete need only a selection; neither looks at the form.
        downloadButton.setOnClickListener {
            val selectedFiles = adapter.getSelectedFiles()
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, "Please select at least one file to download.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            downloadSelectedFiles(selectedFiles)
        }

        deleteButton.setOnClickListener {
            val selectedFiles = adapter.getSelectedFiles()
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, "No files selected to delete.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The list was captured at click time, so "Yes" deletes exactly the files that were
            // selected when the dialog opened, and "No" does nothing.
            AlertDialog.Builder(this)
                .setTitle("Delete Files")
                .setMessage("Do you really want to delete the selected files?")
                .setPositiveButton("Yes") { _, _ -> deleteSelectedFiles(selectedFiles) }
                .setNegativeButton("No", null)
                .show()
        }

        // Keyboard visibility listener
        setupKeyboardVisibilityListener()

        // Make sure button states are correct at start
        validateAndUpdateButtons()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Remove listener if set
        val rootView = findViewById<View>(android.R.id.content)
        // Removes the same listener object registered in setupKeyboardVisibilityListener; the null
        // check skips removal when none was registered.
        keyboardLayoutListener?.let {
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
    }

    // ==========================================================
    // 5) KEYBOARD VISIBILITY LISTENER
    // ==========================================================
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * On every layout pass, compares the visible window frame with the full root height and hides
     * all three buttons while the soft keyboard looks open, showing them again otherwise.
     */
    private fun setupKeyboardVisibilityListener() {
        val rootView = findViewById<View>(android.R.id.content)

        keyboardLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rect = Rect()
                rootView.getWindowVisibleDisplayFrame(rect)
                val screenHeight = rootView.rootView.height
                // The keyboard is taken as open when it covers more than 15% of the screen
                val keyboardVisible = screenHeight - rect.bottom > screenHeight * 0.15
                val visibility = if (keyboardVisible) View.GONE else View.VISIBLE
                // Only visibility changes here; enabled state stays under
                // validateAndUpdateButtons.
                uploadButton.visibility = visibility
                downloadButton.visibility = visibility
                deleteButton.visibility = visibility
            }
        }
        // Kept in keyboardLayoutListener so onDestroy can remove the very same object.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener!!)
    }

    // ==========================================================
    // 6) OPERATION: DELETE FILES
    // ==========================================================

    private fun deleteSelectedFiles(selectedFiles: List<LogFile>) {
        // Runs on the main thread; each file gets its own toast, and a failed delete does not stop
        // the remaining files.
        for (file in selectedFiles) {
            if (file.file.delete()) {
                Toast.makeText(this, "File ${file.name} deleted.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Error deleting file ${file.name}.", Toast.LENGTH_SHORT).show()
            }
        }
        // Reloading installs a new adapter with no selection, so the following
        // validateAndUpdateButtons call disables all three buttons.
        loadLogFiles()
        validateAndUpdateButtons()
    }

    // ==========================================================
    // 7) OPERATION: DOWNLOAD FILES
    // ==========================================================
    private fun downloadSelectedFiles(selectedFiles: List<LogFile>) {
        // This bar counts files rather than percent: max equals the number of selected files.
        val progressDialog = ProgressDialog(this).apply {
            setTitle("Downloading Files")
            setMessage("Please wait...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progress = 0
            max = selectedFiles.size
            setCancelable(false)
            show()
        }

        // The click handler already runs on the main thread, so the buttons are disabled at once,
        // before the background work starts.
        runOnUiThread {
            uploadButton.isEnabled = false
            downloadButton.isEnabled = false
            deleteButton.isEnabled = false
        }

        // Passes the files, this activity and the dialog to the three-argument
        // downloadSelectedFiles on an IO coroutine; lifecycleScope cancels that coroutine when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            // Copy the selected files into the public URDS folder
            downloadSelectedFiles(selectedFiles, this@UploadActivity, progressDialog)
        }
    }

    // ==========================================================
    // 8) VIEWS INITIALIZATION + FILES LIST LOADING
    // ==========================================================

    private fun initializeViews() {
        // RecyclerView for log selection
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)

        // Load files and connect the adapter
        loadLogFiles()

        // Initial button state
        uploadButton.isEnabled = false
        // Buttons start disabled and grey; the validateAndUpdateButtons call at the end of
        // onCreate then sets their real state.
        downloadButton.isEnabled = false
        deleteButton.isEnabled = false

        // Initial colors
        uploadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_button_color))
        downloadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_button_color))
        deleteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_delete_button_color))
    }

    /**
     * Rebuilds the list from disk and replaces the adapter, which drops any existing selection;
     * the lambda handed to the adapter calls validateAndUpdateButtons.
     */
    private fun loadLogFiles() {
        logFiles = listLogFiles()
        // An empty result still installs an empty adapter, so stale rows disappear from the list.
        if (logFiles.isEmpty()) {
            Toast.makeText(this, "No log files found.", Toast.LENGTH_SHORT).show()
        }

        // Recreate the adapter with the current files
        adapter = LogFileAdapter(logFiles) { validateAndUpdateButtons() }
        recyclerView.adapter = adapter
    }

    /**
     * Example: a.csv (10 bytes, newest), b.CSV (20 bytes) and c.csv (0 bytes) give [a.csv, b.CSV]:
     * the extension match ignores case and empty files are dropped.
     */
    private fun listLogFiles(): List<LogFile> {
        val logFilesList = mutableListOf<LogFile>()

        val logsDir = getAppLogsDirectory()
        if (logsDir.exists() && logsDir.isDirectory) {
            val csvFiles = logsDir.listFiles { file -> file.extension.equals("csv", ignoreCase = true) }

            // listFiles returns null when the directory cannot be read, and the safe calls then
            // leave the list empty.
            csvFiles?.sortedByDescending { it.lastModified() }
                ?.filter { it.length() > 0 }
                ?.forEach { file ->
                    logFilesList.add(LogFile(file.name, file))
                }
        } else {
            Log.d("UploadActivity", "Logs directory does not exist: " + logsDir.absolutePath)
        }

        return logFilesList
    }

    // ==========================================================
    // 9) INPUT LISTENERS + VALIDATION LOGIC
    // ==========================================================
    private fun setInputListeners() {
        // Input field listeners saving to SharedPreferences on change
        val inputFields = listOf(
            omIdEditText to KEY_OMID,
            emailEditText to KEY_EMAIL,
            userInfoEditText to KEY_USER_INFO,
            descriptionEditText to KEY_DESCRIPTION
        )

        // Each of the four fields gets its own watcher bound to its own key; every keystroke both
        // revalidates the form and writes the preference.
        for ((editText, key) in inputFields) {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    validateAndUpdateButtons()
                    saveInput(editText, key)
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }

        // Spinner listeners
        publicationModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Spinner values play no part in isFormValid, but revalidating here keeps the button
            // state in step.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                validateAndUpdateButtons()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { validateAndUpdateButtons() }
        }

        operatingModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                validateAndUpdateButtons()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { validateAndUpdateButtons() }
        }
    }

    /**
     * Upload needs at least one selected file and a valid form, while download and delete need
     * only a selection; each background color follows its button's enabled state, and delete uses
     * its own color pair.
     */
    internal fun validateAndUpdateButtons() {
        val filesSelected = adapter.getSelectedFiles().isNotEmpty()
        val formIsValid = isFormValid()

        // "Upload" button disabled until files present && form valid
        uploadButton.isEnabled = filesSelected && formIsValid
        if (uploadButton.isEnabled) {
            uploadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.active_button_color))
        } else {
            uploadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_button_color))
        }

        // "Download" + "Delete" require selections only (no form validation)
        downloadButton.isEnabled = filesSelected
        deleteButton.isEnabled = filesSelected
        if (filesSelected) {
            downloadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.active_button_color))
            deleteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.active_delete_button_color))
        } else {
            downloadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_button_color))
            deleteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_delete_button_color))
        }
    }

    private fun isFormValid(): Boolean {
        val omId = omIdEditText.text.toString().trim()
        val email = emailEditText.text.toString().trim().lowercase()
        return email.isNotEmpty()
                && Patterns.EMAIL_ADDRESS.matcher(email).matches()
                && omId.isNotEmpty()
                && omId.all { it.isDigit() }
    }

    /**
     * Stores the text as typed, without trimming; apply() writes in the background.
     */
    private fun saveInput(editText: EditText, key: String) {
        val inputText = editText.text.toString()
        sharedPreferences.edit().putString(key, inputText).apply()
    }

    // ==========================================================
    // 10) OPERATION: UPLOAD FILES
    // ==========================================================
    private fun uploadSelectedFiles(selectedFiles: List<LogFile>) {
        // Percent scale, matching the values uploadFileWithProgress reports.
        val progressDialog = ProgressDialog(this).apply {
            setTitle("Uploading Files")
            setMessage("Please wait...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100 // the upload reports percent
            progress = 0
            setCancelable(false)
            show()
        }

        runOnUiThread {
            uploadButton.isEnabled = false
            downloadButton.isEnabled = false
            deleteButton.isEnabled = false
        }

        // Every step below runs off the main thread; each early exit dismisses the dialog and
        // revalidates on the main thread, so the buttons are not left disabled.
        lifecycleScope.launch(Dispatchers.IO) {
            val combinedCsvFile = createCombinedFile(selectedFiles)
            if (combinedCsvFile == null) {
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    validateAndUpdateButtons()
                }
                return@launch
            }

            // The compressed file sits beside the combined CSV with ".gz" appended, giving a name
            // ending in "_upload.csv.gz", and it is the only file sent.
            val zipFile = File(combinedCsvFile.parent, combinedCsvFile.name + ".gz")

            try {
                gzipCompressFile(combinedCsvFile, zipFile)
            } catch (e: IOException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@UploadActivity, "Error compressing file.", Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                    validateAndUpdateButtons()
                }
                return@launch
            }

            Log.d("UploadActivity", "Starting upload: " + zipFile.absolutePath)
            // A JVM system property can replace the upload address; otherwise the built-in default
            // is used.
            val uploadUrl = System.getProperty("cyveto.uploadUrl", "https://www.fmlist.org/urds/csvup.php")

            // The callback fires on the thread that writes the request body, so the dialog update
            // is posted to the main thread.
            val uploadSuccess = uploadFileWithProgress(zipFile, uploadUrl) { progress ->
                runOnUiThread { progressDialog.progress = progress }
            }

            Log.d("UploadActivity", "Upload result: $uploadSuccess")

            // On failure both the combined CSV and the gzip stay in the uploads folder. On success
            // with copying on, both are copied to URDS and the originals kept; with copying off
            // only the gzip is deleted and the combined CSV remains.
            if (uploadSuccess) {
                // Reads the stored preference rather than the checkbox itself; the checkbox
                // listener keeps the two equal.
                val copyFiles = sharedPreferences.getBoolean(KEY_COPY_UPLOADED, false)
                if (copyFiles) {
                    val destDir = getURDSDirectory()
                    copyFile(zipFile, File(destDir, zipFile.name))
                    copyFile(combinedCsvFile, File(destDir, combinedCsvFile.name))
                    Log.d("UploadActivity", "Files copied to " + destDir.absolutePath)
                } else {
                    zipFile.delete()
                    Log.d("UploadActivity", "Zip file deleted as 'Copy uploaded files' is disabled.")
                }
            }

            withContext(Dispatchers.Main) {
                progressDialog.dismiss()
                val message = if (uploadSuccess) "Upload successful." else "Upload failed."
                Toast.makeText(this@UploadActivity, message, Toast.LENGTH_SHORT).show()
                validateAndUpdateButtons()
            }
        }
    }

    /**
     * Posts the file as the "file" part of a multipart form with type application/gzip and returns
     * true only for a 2xx response; an IOException from the file or the network yields false.
     */
    private suspend fun uploadFileWithProgress(file: File, uploadUrl: String, progressCallback: (Int) -> Unit): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val fileBody = file.asRequestBody("application/gzip".toMediaTypeOrNull())
                // Only the file part is wrapped, so the percentage measures file bytes and leaves
                // out multipart boundaries and part headers.
                val countingBody = CountingRequestBody(fileBody, object : CountingRequestBody.Listener {
                    override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
                        if (contentLength > 0) {
                            // Example: 512000 of 2048000 bytes gives 25; a zero or unknown length
                            // reports nothing, so an empty file never moves the bar.
                            progressCallback((bytesWritten * 100 / contentLength).toInt())
                        }
                    }
                })
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, countingBody)
                    .build()
                val request = Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody)
                    .build()
                // execute() blocks until the response arrives, which is why this runs inside
                // withContext(Dispatchers.IO); use closes the response.
                client.newCall(request).execute().use { response -> response.isSuccessful }
            } catch (e: IOException) {
                Log.e("UploadActivity", "Upload failed: " + e.message)
                false
            }
        }
    }

    /**
     * Overwrites dst if it exists; any error is only logged, so the caller cannot tell whether the
     * copy happened.
     */
    private fun copyFile(src: File, dst: File) {
        try {
            FileInputStream(src).use { fis ->
                FileOutputStream(dst).use { fos ->
                    fis.copyTo(fos)
                }
            }
        } catch (e: Exception) {
            Log.e("UploadActivity", "Error copying from " + src.absolutePath + " to " + dst.absolutePath + ": " + e.message)
        }
    }

    /**
     * Runs on an IO thread, so its toasts go to the main thread.
     */
    private fun createCombinedFile(selectedFiles: List<LogFile>): File? {
        // The name comes from the current local time to the second, so two runs in the same second
        // share a name, and FileOutputStream truncates the earlier file.
        val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault())
        val timestamp = timestampFormat.format(Date())
        val combinedFileName = "${timestamp}_upload.csv"

        // Lives under the app-specific external Downloads directory, beside but separate from the
        // logs folder read by listLogFiles.
        val uploadDir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "uploads")
        if (!uploadDir.exists() && !uploadDir.mkdirs()) {
            runOnUiThread { Toast.makeText(this, "Error creating upload directory.", Toast.LENGTH_SHORT).show() }
            return null
        }

        val combinedFile = File(uploadDir, combinedFileName)

        try {
            // The header is written first, then each selected log's bytes are copied as they are,
            // in selection order, with no separator added between logs.
            FileOutputStream(combinedFile).use { fos ->
                val headerContent = generateCsvContentForCombinedFile()
                fos.write(headerContent.toByteArray())

                for (file in selectedFiles) {
                    FileInputStream(file.file).use { fis ->
                        fis.copyTo(fos)
                    }
                }
            }
        } catch (e: IOException) {
            // A partly written file is left on disk, and returning null tells the caller to stop.
            e.printStackTrace()
            runOnUiThread { Toast.makeText(this, "Error creating combined file.", Toast.LENGTH_SHORT).show() }
            return null
        }

        Log.d("UploadActivity", "Combined file created: " + combinedFile.absolutePath)
        return combinedFile
    }

    /**
     * Builds the lines placed at the top of the combined CSV from the current field and spinner
     * values; each line is a numeric tag followed by quoted values.
     */
    private fun generateCsvContentForCombinedFile(): String {
        val email = emailEditText.text.toString().trim().lowercase()
        val omId = omIdEditText.text.toString().trim()
        // Quotes are doubled and line breaks become spaces, so each value stays one quoted field.
        fun quotedField(editText: EditText) = editText.text.toString().trim().replace("\"", "\"\"").replace(Regex("[\r\n]+"), " ")
        // Example: a value of a "b" followed by a line break and c becomes a ""b"" c, which stays
        // one quoted field.
        val userInfo = quotedField(userInfoEditText)
        val description = quotedField(descriptionEditText)
        // selectedItem.toString() gives the entry text shown in the spinner.
        val publicationMode = publicationModeSpinner.selectedItem.toString()
        val operatingMode = operatingModeSpinner.selectedItem.toString()
        val timersMetadata = calculateDynamicValuesForHeader()

        // trimIndent strips the shared indentation and the blank first and last lines; the
        // appended newline makes the first log line start on its own row.
        return """
            10,"$email"
            11,"$omId","$userInfo"
            111,"URDS App Uploader"
            112,"TEF Logging App Version 1.3"
            12,"$description"
            13,"$publicationMode",""
            14,"$operatingMode"
            15,"$timersMetadata"
        """.trimIndent() + "\n"
    }

    private fun calculateDynamicValuesForHeader(): String {
        val s1Time = 0
        val s2Time = 0
        val s3Time = 0
        return "$s1Time,$s2Time,$s3Time,"
    }

    /**
     * Closing order matters: the GZIPOutputStream closes first and writes the gzip trailer, then
     * the file stream closes; an IOException goes to the caller, which reports it.
     */
    @Throws(IOException::class)
    private fun gzipCompressFile(inputFile: File, outputFile: File) {
        FileInputStream(inputFile).use { fis ->
            FileOutputStream(outputFile).use { fos ->
                GZIPOutputStream(fos).use { gzipOS ->
                    fis.copyTo(gzipOS)
                }
            }
        }
    }

    private suspend fun uploadFile(file: File, uploadUrl: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, file.asRequestBody("application/gzip".toMediaTypeOrNull()))
                    .build()
                val request = Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody)
                    .build()
                client.newCall(request).execute().use { response -> response.isSuccessful }
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
        }
    }

    // ==========================================================
    // 11) DIRECTORIES HELPER FUNCTIONS
    // ==========================================================
    internal fun getURDSDirectory(): File {
        // Creates the URDS folder in public Downloads if needed; a failed mkdirs is only logged
        // and the path is still returned, so later copies into it fail and are logged inside
        // copyFile.
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val urdsDir = File(downloadsDir, URDS_FOLDER_NAME)

        if (!urdsDir.exists() && !urdsDir.mkdirs()) {
            Log.e("UploadActivity", "Error creating URDS directory.")
        }
        return urdsDir
    }

    /**
     * The folder scanned by listLogFiles; nothing here creates it. If getExternalFilesDir returns
     * null, java.io.File treats "logs" as a relative path.
     */
    private fun getAppLogsDirectory(): File {
        return File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logs")
    }

    // ==========================================================
    // 12) COUNTING REQUEST BODY (for upload progress)
    // ==========================================================

    class CountingRequestBody(
        private val delegate: RequestBody,
        internal val listener: Listener
    ) : RequestBody() {

        /**
         * Receives the running total of bytes written and the delegate's full length after each
         * forwarded write.
         */
        interface Listener {
            fun onRequestProgress(bytesWritten: Long, contentLength: Long)
        }

        /**
         * Type and length come straight from the wrapped body, so the multipart framing sees the
         * same values it would see without the wrapper.
         */
        override fun contentType(): MediaType? = delegate.contentType()

        @Throws(IOException::class)
        override fun contentLength(): Long = delegate.contentLength()

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            // Wraps the sink the request writes into, so bytes are counted as they pass through to
            // it.
            val countingSink = object : ForwardingSink(sink) {
                // Starts at zero for each writeTo call, so a body written a second time counts
                // again from the start.
                private var bytesWritten = 0L

                override fun write(source: Buffer, byteCount: Long) {
                    // Forwards first and counts afterward, so the reported total only includes
                    // bytes already handed to the real sink.
                    super.write(source, byteCount)
                    bytesWritten += byteCount
                    // contentLength() asks the delegate again on every write.
                    listener.onRequestProgress(bytesWritten, contentLength())
                }
            }
            // The buffered sink collects the delegate's output and passes it on in chunks to
            // countingSink.
            val bufferedSink = countingSink.buffer()
            delegate.writeTo(bufferedSink)
            // Without this flush, bytes still in the buffer would never reach the counting sink or
            // the request, and progress would stop short of 100.
            bufferedSink.flush()
        }
    }
}
