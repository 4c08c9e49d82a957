package chat.nco.app.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Span of a grid cell, taken from the item at that index. */
class EmojiAndStickerDrawerItemSpan(
    private val span: (LazyGridItemSpanScope, DesiSticker) -> GridItemSpan,
    private val items: List<DesiSticker>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index is read straight from items, so the grid must be built from this same list.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
