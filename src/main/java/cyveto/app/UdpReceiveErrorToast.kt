/*
 * Shows a long toast with the exception's message for a UDP receive error; reportUdpError does
 * this in one call.
 */
package cyveto.app

import android.widget.Toast

private class UdpReceiveErrorToast(private val activity: MainActivity, private val e: Exception) { fun run() {
    // Same text as UdpListenerErrorToast, so the two toasts look identical.
    Toast.makeText(activity, "Error in UDP Listener: ${e.message}", Toast.LENGTH_LONG).show()
} }

internal fun reportUdpError(activity: MainActivity, e: Exception) = UdpReceiveErrorToast(activity, e).run()
