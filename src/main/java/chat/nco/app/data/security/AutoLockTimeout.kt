package chat.nco.app.data.security

/** Re-lock timeouts of the Locked Chats folder in milliseconds, as LockedChatsManager stores them. */
object AutoLockTimeout {
    const val IMMEDIATELY = LockedChatsManager.TIMEOUT_IMMEDIATELY
    const val ONE_MINUTE = LockedChatsManager.TIMEOUT_1_MIN
    const val FIVE_MINUTES = LockedChatsManager.TIMEOUT_5_MIN
    const val THIRTY_MINUTES = 30 * 60_000L
}
