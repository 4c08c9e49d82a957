/*
 * Gives each packet type a one-byte wire code; fromCode turns unrecognized codes into
 * DIRECT_MESSAGE.
 */
package chat.nco.connectivity.bluetooth

/**
 * Packet type representation.
 */
enum class PacketType(val code: Byte) {
    DIRECT_MESSAGE(0x01),
    RELAY_HOP(0x02),
    BEACON_DISCOVERY(0x03),
    DELIVERY_ACK(0x04);

    companion object {
        fun fromCode(code: Byte): PacketType = values().firstOrNull { it.code == code } ?: DIRECT_MESSAGE
    }
}
