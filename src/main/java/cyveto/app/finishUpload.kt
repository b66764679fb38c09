/*
 * Closes the progress dialog, then calls the activity's validateAndUpdateButtons.
 */
package cyveto.app

import android.app.ProgressDialog

suspend fun finishUpload(progressDialog: ProgressDialog, activity: UploadActivity) {
    progressDialog.dismiss()
    activity.validateAndUpdateButtons()
}
