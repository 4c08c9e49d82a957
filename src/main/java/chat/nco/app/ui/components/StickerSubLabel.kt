/*
 * Shows a sticker's category label in small bold text, 9sp in size, with 4dp of padding at the
 * sides and 2dp above and below.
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

internal class StickerSubLabel(
    private val sticker: DesiSticker,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = sticker.categoryLabel,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
