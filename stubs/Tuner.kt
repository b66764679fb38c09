// Stand-in for the tuner (a device): sends RDS lines to the app as UDP datagrams, one line each,
// the way the tuner does on the same network.
package cyveto.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

object Tuner {
    fun send(vararg lines: String, port: Int = 9100) = DatagramSocket().use { socket ->
        for (line in lines) {
            val bytes = line.toByteArray()
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), port))
        }
    }
}
