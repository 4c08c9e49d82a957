/*
 * Lists the chat wallpaper choices, each pairing a display title with a preview colour given as a
 * hex string.
 */
package chat.nco.app.data.models

enum class ChatWallpaperType(
    val title: String,
    val previewColorHex: String
) {
    DOODLE("Gappora Classic Doodle 🎨", "#0B131E"),
    DARK_SLATE("Minimal Dark Slate ⬛", "#131F2E"),
    EMERALD_GLOW("Emerald Forest Glow 🌲", "#064E3B"),
    MIDNIGHT_NAVY("Midnight Starlight 🌌", "#0A1128"),
    CUSTOM_GALLERY("Custom Photo (फ़ोन गैलरी) 🖼️", "#334155"),
    UPSIDE_DOWN("Upside Down 👾", "#1A0B12")
}
