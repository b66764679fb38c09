/*
 * Shows a short toast naming a log file whose copy threw an exception.
 */
package cyveto.app

import android.widget.Toast

internal fun showFileDownloadError(activity: UploadActivity, logFile: LogFile) {
    Toast.makeText(
        activity,
        "Error downloading file ${logFile.name}.",
        Toast.LENGTH_SHORT
    ).show()
}
