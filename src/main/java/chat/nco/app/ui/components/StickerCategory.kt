package chat.nco.app.ui.components

/**
 * One chip of the drawer's category row. The id is what the selected-category state holds and what
 * DesiSticker.category / DesiGifItem.category refer to; the label is what the chip shows.
 */
data class StickerCategory(
    val id: String,
    val label: String,
)
