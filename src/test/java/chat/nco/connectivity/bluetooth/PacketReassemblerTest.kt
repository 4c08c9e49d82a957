/*
 * Checks that BluetoothMeshPacket.createChunkedPackets and PacketReassembler together restore a
 * split payload: addChunk returns null until the last missing chunk of a message arrives, then
 * returns the whole payload.
 */
package chat.nco.connectivity.bluetooth

import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PacketReassemblerTest {
    private val sender = UUID.randomUUID()
    private val recipient = UUID.randomUUID()

    @Test
    fun aMessageSplitIntoChunksIsRebuiltWholeFromChunksArrivingOutOfOrder() {
        // Two full chunks plus seven bytes gives three chunks; byte values vary with position, so
        // a chunk put back in the wrong place fails assertArrayEquals.
        val payload = ByteArray(BluetoothMeshPacket.MAX_CHUNK_PAYLOAD * 2 + 7) { (it % 251).toByte() }
        val chunks = BluetoothMeshPacket.createChunkedPackets(sender, recipient, PacketType.DIRECT_MESSAGE, payload)
        assertEquals(3, chunks.size)

        val reassembler = PacketReassembler()
        // Each chunk crosses the radio as bytes, as a GATT write carries it.
        val received = chunks.reversed().map { BluetoothMeshPacket.deserialize(BluetoothMeshPacket.serialize(it))!! }
        // The list is reversed, so the final chunk is added first and only the third call
        // completes the message.
        assertNull(reassembler.addChunk(received[0]))
        assertNull(reassembler.addChunk(received[1]))
        assertArrayEquals(payload, reassembler.addChunk(received[2]))
        assertEquals(recipient, received[2].recipientId)
    }

    @Test
    fun aSingleChunkIsDeliveredAtOnceAndAChunkOutsideItsMessageIsDropped() {
        val reassembler = PacketReassembler()
        val single = BluetoothMeshPacket.createChunkedPackets(sender, recipient, PacketType.DIRECT_MESSAGE, "hi".toByteArray())
        assertArrayEquals("hi".toByteArray(), reassembler.addChunk(single.single()))

        val first = BluetoothMeshPacket.createChunkedPackets(
            sender, recipient, PacketType.DIRECT_MESSAGE, ByteArray(BluetoothMeshPacket.MAX_CHUNK_PAYLOAD + 1)
        ).first()
        assertNull(reassembler.addChunk(first))
        // One byte over a chunk's payload makes a two-chunk message, so index 5 lies outside it
        // and must not complete it.
        assertNull(reassembler.addChunk(first.copy(chunkIndex = 5)))
    }
}
