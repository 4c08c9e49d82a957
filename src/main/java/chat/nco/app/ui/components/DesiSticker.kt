/*
 * Immutable value record for one sticker, made of eight string fields compared structurally.
 */
package chat.nco.app.ui.components

data class DesiSticker(
    val id: String,
    val emoji: String,
    val title: String,
    val subtitle: String,
    val category: String,
    val categoryLabel: String,
    val startHex: String,
    val endHex: String,
)
