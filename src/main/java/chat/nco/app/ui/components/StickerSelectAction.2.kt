package chat.nco.app.ui.components

internal class StickerSelectAction(
    private val onStickerSelected: (DesiSticker) -> Unit,
    private val sticker: DesiSticker
) : () -> Unit {
    /**
     * Passes the sticker fixed when this action was built.
     */
    override fun invoke() {
        onStickerSelected(sticker)
    }
}
