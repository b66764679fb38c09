/*
 * Shows a short zip-failure toast, then closes the progress dialog and calls
 * validateAndUpdateButtons.
 */
package cyveto.app

import android.app.ProgressDialog
import android.widget.Toast

suspend fun showZipError(activity: UploadActivity, progressDialog: ProgressDialog) {
    Toast.makeText(activity, "Error zipping file.", Toast.LENGTH_SHORT).show()
    progressDialog.dismiss()
    activity.validateAndUpdateButtons()
}
