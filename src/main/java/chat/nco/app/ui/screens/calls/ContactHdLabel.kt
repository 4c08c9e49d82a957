/*
 * Shows the contact's name followed by an " (HD Call)" suffix as one small text label.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ContactHdLabel(contactName: String) {
    // The 12sp bold white text sits inside 8dp horizontal and 4dp vertical padding, and an empty
    // name leaves only the suffix.
    Text(
        "${contactName} (HD Call)",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
