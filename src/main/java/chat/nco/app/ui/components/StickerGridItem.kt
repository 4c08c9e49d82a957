/*
 * Renders one grid cell for a sticker. The element at the given index is cast to DesiSticker, and
 * its two hex colours are parsed into Compose colours. A fixed-height clickable card then hands
 * both colours and the sticker to EmojiStickerCardContent, and a tap passes the sticker to the
 * caller's onStickerSelected callback.
 */
package chat.nco.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaCommBlue

internal class StickerGridItem(
    private val items: List<*>,
    private val onStickerSelected: (DesiSticker) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, it: Int) {
        // Throws ClassCastException if the element at this index is not a DesiSticker.
        val sticker = items[it] as DesiSticker
        // Invalid hex values fall back to the brand blue, and the end colour to the start colour
        val startCol = try { Color(android.graphics.Color.parseColor(sticker.startHex)) }
                       catch (e: Exception) { GapporaCommBlue }
        // With a valid start and a bad end hex, both ends get the same colour: start "#FF0000" and
        // end "zz" give red to red.
        val endCol = try { Color(android.graphics.Color.parseColor(sticker.endHex)) }
                     catch (e: Exception) { startCol }

        Card(
            modifier = Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(12.dp))
                .clickable { onStickerSelected(sticker) },
            colors = CardDefaults.cardColors(containerColor = Color.Transparent)
        ) {
            EmojiStickerCardContent(startCol, endCol, sticker)
        }
    }
}
