/*
 * Composable that draws one row: a round chat icon, then a title naming the number a direct chat
 * would start with, and a hint line below it. The title number comes from `digits` and
 * `searchQuery`, and its color from `currentTheme`. Because the `.value` of these State parameters
 * is read during composition, the row recomposes whenever any of them changes. The row has no
 * click handling of its own.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextPrimary

@Composable
fun ColumnScope.StartChatContent(
    digits: String,
    searchQuery: MutableState<String>,
    currentTheme: State<AppThemeMode>
) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(14.dp)
            ) {
                // `clip` comes before `background`, so the blue fill is painted inside the circle;
                // in the other order a square would be filled.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(GapporaCommBlue)
                ) {
                    // A null content description keeps the icon out of accessibility output,
                    // leaving the title text to carry the meaning.
                    Icon(Icons.AutoMirrored.Filled.Chat, null, tint = Color.White, modifier = Modifier.size(20.dp))
                }
                Spacer(Modifier.width(14.dp))
                // `weight(1f)` gives this column whatever row width is left after the 42dp icon
                // and the 14dp spacer, so long numbers wrap instead of overflowing.
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                    // Example: `digits` "9876543210" with query "98765 43210" shows "+91
                    // 9876543210". With query "+1 555 0100", or digits of any other length, the
                    // trimmed query is shown as typed.
                    val cleanDigits = digits
                    // Ten bare digits without a leading "+" get the +91 prefix
                    val formatNum = if (cleanDigits.length == 10 && !searchQuery.value.startsWith("+")) "+91 $cleanDigits" else searchQuery.value.trim()
                    // Only LIGHT_FOREST uses DarkBlueTitle; every other theme mode gets
                    // SlateTextPrimary.
                    Text("Start Chat with: $formatNum", color = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) DarkBlueTitle else SlateTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    // The hint stays cyan in every theme mode.
                    Text("Tap to open encrypted direct chat ➔", color = GapporaConnectivityCyan, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
