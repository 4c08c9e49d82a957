/*
 * Draws one sticker tile as layered boxes: a full-size gradient background, a category label
 * pinned to the top end, and a centred emoji-and-title column. The caller supplies the two
 * gradient colours and the sticker.
 */
package chat.nco.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Body of one sticker card: the two colours as a diagonal gradient, the emoji, the title and the
 * category label in the top corner.
 */
@Composable
fun EmojiStickerCardContent(startColor: Color, endColor: Color, sticker: DesiSticker) {
    // Brush.linearGradient with no offsets runs from the top-left corner to the bottom-right,
    // which gives the diagonal.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(startColor, endColor)))
    ) {
        Box(modifier = Modifier.align(Alignment.TopEnd)) {
            StickerCategoryLabel(sticker)()
        }
        Column(
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = sticker.emoji, fontSize = 26.sp)
            // The title is kept to one line and ends with an ellipsis, so long titles do not push
            // the emoji out of the centre.
            Text(
                text = sticker.title,
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
