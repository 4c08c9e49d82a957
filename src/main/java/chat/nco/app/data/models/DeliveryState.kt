/*
 * Message delivery states; declaration order, PENDING_OFFLINE first and READ last, sets their
 * ordinals.
 */
package chat.nco.app.data.models

enum class DeliveryState {
    PENDING_OFFLINE,
    SERVER_ACCEPTED,
    RELAYED_MESH,
    DELIVERED,
    READ
}
