package chat.nco.connectivity.bluetooth

import java.nio.ByteBuffer
import java.util.UUID

/**
 * One mesh packet: a chunk of a message, small enough for a single GATT write.
 * Wire form: packetId, senderId, recipientId (16 bytes each), type code (1), ttl (1),
 * chunkIndex (2), totalChunks (2), then the chunk's payload bytes.
 * All chunks of one message share its packetId; [ZERO_UUID] as recipient means every node.
 */
data class BluetoothMeshPacket(
    val packetId: UUID,
    val senderId: UUID,
    val recipientId: UUID,
    val packetType: PacketType,
    val ttl: Int,
    val chunkIndex: Int,
    val totalChunks: Int,
    val payload: ByteArray,
) {
    companion object {
        val ZERO_UUID: UUID = UUID(0L, 0L)

        /** Hops a packet may still travel; each relay lowers it by one. */
        const val DEFAULT_TTL = 5

        private const val HEADER_BYTES = 16 * 3 + 1 + 1 + 2 + 2

        /** A write of the 512-byte MTU that BluetoothMeshManager requests carries 509 bytes. */
        private const val MAX_PACKET_BYTES = 512 - 3
        const val MAX_CHUNK_PAYLOAD = MAX_PACKET_BYTES - HEADER_BYTES

        fun createChunkedPackets(
            senderId: UUID,
            recipientId: UUID,
            packetType: PacketType,
            payload: ByteArray,
        ): List<BluetoothMeshPacket> {
            val packetId = UUID.randomUUID()
            val total = maxOf(1, (payload.size + MAX_CHUNK_PAYLOAD - 1) / MAX_CHUNK_PAYLOAD)
            return (0 until total).map { index ->
                val from = index * MAX_CHUNK_PAYLOAD
                BluetoothMeshPacket(
                    packetId, senderId, recipientId, packetType, DEFAULT_TTL, index, total,
                    payload.copyOfRange(from, minOf(payload.size, from + MAX_CHUNK_PAYLOAD)),
                )
            }
        }

        fun serialize(packet: BluetoothMeshPacket): ByteArray =
            ByteBuffer.allocate(HEADER_BYTES + packet.payload.size).apply {
                putUuid(packet.packetId)
                putUuid(packet.senderId)
                putUuid(packet.recipientId)
                put(packet.packetType.code)
                put(packet.ttl.toByte())
                putShort(packet.chunkIndex.toShort())
                putShort(packet.totalChunks.toShort())
                put(packet.payload)
            }.array()

        /** Null when the bytes are too short to hold a header. */
        fun deserialize(bytes: ByteArray): BluetoothMeshPacket? {
            if (bytes.size < HEADER_BYTES) return null
            val buffer = ByteBuffer.wrap(bytes)
            return BluetoothMeshPacket(
                packetId = buffer.getUuid(),
                senderId = buffer.getUuid(),
                recipientId = buffer.getUuid(),
                packetType = PacketType.fromCode(buffer.get()),
                ttl = buffer.get().toInt() and 0xFF,
                chunkIndex = buffer.getShort().toInt() and 0xFFFF,
                totalChunks = buffer.getShort().toInt() and 0xFFFF,
                payload = bytes.copyOfRange(HEADER_BYTES, bytes.size),
            )
        }

        private fun ByteBuffer.putUuid(id: UUID) {
            putLong(id.mostSignificantBits)
            putLong(id.leastSignificantBits)
        }

        private fun ByteBuffer.getUuid(): UUID = UUID(getLong(), getLong())
    }
}
