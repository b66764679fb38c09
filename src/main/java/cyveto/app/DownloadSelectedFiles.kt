/*
 * Copies each selected log file, in order, into the activity's URDS directory and switches to the
 * main thread for every toast and progress update. A file that fails is reported and skipped, so
 * the loop goes on, and a final summary compares the successful copies with the selection size.
 */
package cyveto.app

import android.app.ProgressDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadSelectedFiles(
    selectedFiles: List<LogFile>,
    activity: UploadActivity,
    progressDialog: ProgressDialog
) {
    var successCount = 0
    selectedFiles.forEachIndexed { index, logFile ->
        try {
            val sourceFile = logFile.file
            val urdsDir = activity.getURDSDirectory()
            // The directory is checked for every file, so it is created on the first pass and
            // reused after that.
            if (!urdsDir.exists()) {
                if (!urdsDir.mkdirs()) {
                    withContext(Dispatchers.Main) {
                        showUrdsDirectoryError(activity)
                    }
                    // Leaves only this file's lambda, so each later file tries again to create the
                    // directory.
                    return@forEachIndexed
                }
            }
            // Keeps the source file's name, so an existing file of that name in the directory is
            // overwritten.
            val destinationFile = File(urdsDir, sourceFile.name)
            FileInputStream(sourceFile).use { inputStream ->
                FileOutputStream(destinationFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            // Incremented only after both streams close without an exception.
            successCount++
            withContext(Dispatchers.Main) {
                showFileDownloaded(progressDialog, index, activity, logFile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                showFileDownloadError(activity, logFile)
            }
        }
    }
    withContext(Dispatchers.Main) {
        showDownloadComplete(progressDialog, activity, successCount, selectedFiles)
    }
}
