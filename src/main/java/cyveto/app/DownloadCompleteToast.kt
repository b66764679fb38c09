/*
 * Closes the download progress dialog, refreshes the activity's buttons and shows a long toast
 * comparing the success count with the number of selected files.
 */
package cyveto.app

import android.app.ProgressDialog
import android.widget.Toast

internal fun showDownloadComplete(
    progressDialog: ProgressDialog,
    activity: UploadActivity,
    successCount: Int,
    selectedFiles: List<LogFile>
) {
    progressDialog.dismiss()
    activity.validateAndUpdateButtons()
    Toast.makeText(
        activity,
        "Download complete: $successCount of ${selectedFiles.size} files downloaded successfully.",
        Toast.LENGTH_LONG
    ).show()
}
