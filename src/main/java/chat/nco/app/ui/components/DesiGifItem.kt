/*
 * Immutable value holder for one GIF entry, made of five plain string fields.
 */
package chat.nco.app.ui.components

data class DesiGifItem(
    val id: String,
    val title: String,
    val category: String,
    val previewEmoji: String,
    val bgHex: String,
)
