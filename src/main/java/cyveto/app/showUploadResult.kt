/*
 * Closes the progress dialog, calls validateAndUpdateButtons, then shows a short toast saying
 * whether the upload succeeded.
 */
package cyveto.app

import android.app.ProgressDialog
import android.widget.Toast

suspend fun showUploadResult(progressDialog: ProgressDialog, activity: UploadActivity, success: Boolean) {
    progressDialog.dismiss()
    activity.validateAndUpdateButtons()
    Toast.makeText(activity, if (success) "Upload successful." else "Upload failed.", Toast.LENGTH_SHORT).show()
}
