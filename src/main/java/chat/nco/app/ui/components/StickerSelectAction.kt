/*
 * Click action that passes its fixed sticker to the given selection callback.
 */
package chat.nco.app.ui.components

internal class StickerSelectAction(
    private val onStickerSelected: (DesiSticker) -> Unit,
    private val sticker: DesiSticker,
) : () -> Unit {
    override fun invoke() = onStickerSelected(sticker)
}
