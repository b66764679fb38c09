/*
 * Moves the progress dialog to the number of files processed so far and shows a short success
 * toast.
 */
package cyveto.app

import android.app.ProgressDialog
import android.widget.Toast

internal fun showFileDownloaded(progressDialog: ProgressDialog, index: Int, activity: UploadActivity, logFile: LogFile) {
    // The index is zero-based, so the first file sets the progress to 1.
    progressDialog.progress = index + 1
    Toast.makeText(
        activity,
        "File ${logFile.name} downloaded successfully!",
        Toast.LENGTH_SHORT
    ).show()
}
