/*
 * Draws one sticker cell of a lazy grid as a clickable card of fixed height with rounded corners,
 * finding the sticker by index in the list given at construction. Its start and end colours are
 * parsed from the sticker's hex strings and passed, with the sticker, to EmojiStickerCardContent.
 * A click hands the sticker to the selection callback.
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

/** Grid item that shows one sticker as a clickable card. */
class EmojiAndStickerDrawerStickerItem(
    private val items: List<DesiSticker>,
    private val onStickerSelected: (DesiSticker) -> Unit
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val sticker = items[index]
        // Unparsable hex values fall back to the theme blue, the end colour to the start colour
        val startColor = try { Color(android.graphics.Color.parseColor(sticker.startHex)) } catch (e: Exception) { GapporaCommBlue }
        val endColor = try { Color(android.graphics.Color.parseColor(sticker.endHex)) } catch (e: Exception) { startColor }
        // Clipping comes before clickable, so the click ripple stays inside the rounded corners.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(78.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { onStickerSelected(sticker) },
            colors = CardDefaults.cardColors(containerColor = Color.Transparent)
        ) {
            EmojiStickerCardContent(startColor, endColor, sticker)
        }
    }
}
