/*
 * Shows a short toast when the URDS directory cannot be created.
 */
package cyveto.app

import android.widget.Toast

internal fun showUrdsDirectoryError(activity: UploadActivity) {
    Toast.makeText(
        activity,
        "Error creating URDS directory.",
        Toast.LENGTH_SHORT
    ).show()
}
