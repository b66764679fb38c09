/*
 * Shows a long toast with a socket exception's message over the main activity, through a one-use
 * wrapper class.
 */
package cyveto.app

import android.widget.Toast
import java.net.SocketException

private class UdpSocketErrorToast(private val activity: MainActivity, private val e: SocketException) { fun run() {
    Toast.makeText(activity, "Socket error: ${e.message}", Toast.LENGTH_LONG).show()
} }

internal fun reportSocketError(activity: MainActivity, e: SocketException) = UdpSocketErrorToast(activity, e).run()
