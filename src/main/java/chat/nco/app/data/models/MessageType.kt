/*
 * Lists ten message kinds; their declaration order fixes each constant's ordinal.
 */
package chat.nco.app.data.models

enum class MessageType {
    TEXT,
    VOICE_NOTE,
    IMAGE,
    DOCUMENT,
    SYSTEM_ALERT,
    DESI_STICKER,
    GIF,
    VIDEO,
    LOCATION,
    CONTACT
}
