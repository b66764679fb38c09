/*
 * Shows a long toast with the message of an exception raised in the UDP listener, over the given
 * main activity.
 */
package cyveto.app

import android.widget.Toast

private class UdpListenerErrorToast(private val activity: MainActivity, private val e: Exception) { fun run() {
    Toast.makeText(activity, "Error in UDP Listener: ${e.message}", Toast.LENGTH_LONG).show()
} }

internal fun reportListenerError(activity: MainActivity, e: Exception) = UdpListenerErrorToast(activity, e).run()
