package chat.nco.app.data.net

/** Where the one call CallManager holds stands: none, ringing out, ringing in, or connected. */
enum class CallPhase {
    IDLE,
    OUTGOING,
    INCOMING,
    ACTIVE,
}
