/*
 * Rebuilds a payload that arrives split across several mesh packets. Each addChunk call first
 * drops partial assemblies older than five minutes. It then files the chunk under its packet ID in
 * a concurrent map. The last missing chunk triggers concatenation in index order and removes the
 * entry, while single-chunk packets skip the map entirely.
 */
package chat.nco.connectivity.bluetooth

import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Reassembles fragmented payloads.
 */
class PacketReassembler {
    /**
     * receivedAt is stamped when the first chunk creates the entry, so the five-minute expiry
     * counts from then and is not reset by later chunks.
     */
    private data class Assembly(
        val totalChunks: Int,
        val chunks: MutableMap<Int, ByteArray> = mutableMapOf(),
        val receivedAt: Long = System.currentTimeMillis()
    )

    private val activeAssemblies = ConcurrentHashMap<UUID, Assembly>()

    fun addChunk(packet: BluetoothMeshPacket): ByteArray? {
        cleanExpired()

        if (packet.totalChunks <= 1) return packet.payload

        val assembly = activeAssemblies.computeIfAbsent(packet.packetId) { 
            Assembly(packet.totalChunks) 
        }

        /**
         * Locking the assembly serializes adds for one packet ID; a repeated index overwrites its
         * earlier bytes without raising the count, and a chunk whose totalChunks disagrees with
         * the first one is dropped.
         */
        synchronized(assembly) {
            if (packet.totalChunks != assembly.totalChunks ||
                packet.chunkIndex < 0 ||
                packet.chunkIndex >= assembly.totalChunks
            ) {
                return null
            }
            assembly.chunks[packet.chunkIndex] = packet.payload

            if (assembly.chunks.size == assembly.totalChunks) {
                // The buffer is sized from the chunks held: parts of 100, 100 and 40 bytes give a
                // 240-byte result.
                val fullPayload = ByteBuffer.allocate(assembly.chunks.values.sumOf { it.size })
                for (i in 0 until assembly.totalChunks) {
                    val chunkData = assembly.chunks[i] ?: return null
                    fullPayload.put(chunkData)
                }
                activeAssemblies.remove(packet.packetId)
                return fullPayload.array()
            }
        }
        return null
    }

    private fun cleanExpired() {
        val now = System.currentTimeMillis()
        val expiredThreshold = 5 * 60 * 1000L 
        
        val iter = activeAssemblies.entries.iterator()
        while (iter.hasNext()) {
            if (now - iter.next().value.receivedAt > expiredThreshold) {
                iter.remove()
            }
        }
    }
}
