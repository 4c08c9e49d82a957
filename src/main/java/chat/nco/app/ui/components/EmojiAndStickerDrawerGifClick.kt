package chat.nco.app.ui.components

/** Click handler for a GIF grid item. */
internal class EmojiAndStickerDrawerGifClick(
    private val onGifSelected: (DesiGifItem) -> Unit,
    private val gif: DesiGifItem
) : () -> Unit {
    /**
     * Each instance is bound to one gif, so every item has its own handler.
     */
    override fun invoke() { onGifSelected(gif) }
}
