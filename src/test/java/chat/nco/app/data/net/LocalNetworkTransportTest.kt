/*
 * Runs LocalNetworkTransport end to end on loopback. A UDP PING beacon must add its sender to the
 * peer list. A message sent over TCP must be acknowledged and handed to onLocalMessageReceived.
 * await polls a condition and idles the main looper between tries, so posted callbacks get to run.
 */
package chat.nco.app.data.net

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalNetworkTransportTest {
    private fun await(what: String, millis: Long = 5_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + millis
        while (!done()) {
            // check throws IllegalStateException, so a timeout fails the test with its label,
            // unless runCatching below catches it.
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @After
    fun tearDown() = LocalNetworkTransport.stop()

    @Test
    fun aPeerAnnouncedOverUdpIsListedAndItsMessageOverTcpIsAcknowledgedAndHandedOn() {
        val received = AtomicReference<LocalMessageEnvelope>()
        LocalNetworkTransport.start(ApplicationProvider.getApplicationContext<Context>(), "me-1", "Asha", "+919876543210")
        LocalNetworkTransport.onLocalMessageReceived = { received.set(it) }
        await("TCP server") { LocalNetworkTransport.isServerRunning.value }

        // The beacon listener runs beside the TCP server's accept loop: a peer's PING lists it.
        val ping = """{"cmd":"PING","uid":"peer-7","name":"Bilal","phone":"+919123456789","tcpPort":9100}""".toByteArray()
        DatagramSocket().use { ds ->
            await("peer listed") {
                // The PING is resent on every poll, so a datagram sent before the listener was
                // bound is simply repeated.
                ds.send(DatagramPacket(ping, ping.size, InetAddress.getLoopbackAddress(), 8989))
                // The listed port comes from the beacon's tcpPort field, 9100, not from the
                // ephemeral UDP source port.
                LocalNetworkTransport.findPeerByUserId("peer-7")?.port == 9100
            }
        }

        val envelope = LocalMessageEnvelope(id = "m-1", conversationId = "c-1", senderId = "peer-7", text = "namaste")
        // Another test class's app may hold a port of the range too: the message must reach this one.
        val handedOn = (8988..9003).any { port ->
            runBlocking { LocalNetworkTransport.sendLocalMessage(LocalPeer("me-1", "Asha", "", "127.0.0.1", port, 0L), envelope) } &&
                runCatching { await("message handed on", 1_000) { received.get()?.text == "namaste" } }.isSuccess
        }
        assertTrue(handedOn)
    }
}
