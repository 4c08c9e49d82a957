package chat.nco.app.ui.components

/** Content type of a grid cell, taken from the item at that index. */
class EmojiAndStickerDrawerItemContentType(
    private val contentType: (DesiSticker) -> Any?,
    private val items: List<DesiSticker>
) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
