/*
 * Draws one filter label as 10 sp text, bold black when selected and normal-weight
 * SlateTextSecondary otherwise.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * The selection flag and text are fixed at construction, so changing either needs a new instance.
 */
internal class FilterLabelContent(
    private val isSelected: Boolean,
    private val flabel: String
) {
    @Composable
    operator fun invoke() {
        Text(
            text = flabel,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = if (isSelected) Color.Black else SlateTextSecondary,
            fontSize = 10.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
