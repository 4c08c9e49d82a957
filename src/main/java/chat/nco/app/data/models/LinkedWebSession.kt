/*
 * Holds the display details of one linked web session; isCurrentDevice defaults to false.
 */
package chat.nco.app.data.models

data class LinkedWebSession(
    val sessionId: String,
    val browserName: String,
    val osName: String,
    val ipAddress: String,
    val city: String,
    val lastActive: String,
    val isCurrentDevice: Boolean = false
)
