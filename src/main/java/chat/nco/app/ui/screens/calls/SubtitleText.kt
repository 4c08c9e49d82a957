/*
 * Displays one call subtitle's translated text in bold 14sp type in the primary slate color.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.CallSubtitle
import chat.nco.app.ui.theme.SlateTextPrimary

/**
 * Takes bodyMedium as the base style, and the explicit color, 14sp size and bold weight passed
 * alongside it override those fields.
 */
@Composable
internal fun SubtitleText(subtitle: CallSubtitle) {
    // Only translatedText is read here; the subtitle's other fields are not used.
    Text(
        subtitle.translatedText,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = SlateTextPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium
    )
}
