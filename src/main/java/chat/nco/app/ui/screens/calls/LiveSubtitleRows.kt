package chat.nco.app.ui.screens.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shown in the subtitle list before anyone has said anything. */
@Composable
internal fun LiveSubtitleEmptyItem() {
    Text(
        text = "Listening… subtitles appear here",
        modifier = Modifier.padding(vertical = 3.dp),
        color = Color(0xFF64748B),
        fontSize = 12.sp,
        fontStyle = FontStyle.Italic
    )
}

/** The line still being recognised, below the finished ones. */
@Composable
internal fun PartialSubtitleItem(partialSubtitle: String) {
    Text(
        text = "$partialSubtitle…",
        modifier = Modifier.padding(vertical = 3.dp),
        color = Color(0xFFB6C2D6),
        fontSize = 13.sp,
        fontStyle = FontStyle.Italic
    )
}
