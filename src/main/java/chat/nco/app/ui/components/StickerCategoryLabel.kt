/*
 * Draws a sticker's category label as small bold white text with light padding.
 */
package chat.nco.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class StickerCategoryLabel(
    private val sticker: DesiSticker
) {
    @Composable
    operator fun invoke() {
        val categoryLabel = sticker.categoryLabel
        Text(
            text = categoryLabel,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
