/*
 * Immutable call-log entry; duration and timestamp are stored as preformatted text, not numbers.
 */
package chat.nco.app.data.models

data class CallRecord(
    val id: String,
    val contactName: String,
    val isVideo: Boolean,
    val isIncoming: Boolean,
    val isMissed: Boolean,
    val durationText: String,
    val timestamp: String
)
