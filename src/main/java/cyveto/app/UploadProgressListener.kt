/*
 * Turns upload byte counts into a whole percentage delivered on the activity's UI thread.
 */
package cyveto.app

class UploadProgressListener(
    private val activity: UploadActivity,
    private val progressCallback: (Int) -> Unit
) : UploadActivity.CountingRequestBody.Listener {
    override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
        // Multiplying before dividing keeps precision: 512 of 2048 bytes gives 51200/2048 = 25,
        // while 512/2048 first gives 0.
        val progress = (100 * bytesWritten / contentLength).toInt()
        activity.runOnUiThread {
            progressCallback(progress)
        }
    }
}
