package chat.nco.app.data.security

/** The ways the Locked Chats folder opens; the values are the modes LockedChatsManager stores. */
object LockedChatsAuthMode {
    const val BIOMETRIC = LockedChatsManager.AUTH_MODE_DEVICE
    const val PASSWORD = LockedChatsManager.AUTH_MODE_APP_PASSWORD
}
