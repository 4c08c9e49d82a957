/*
 * Draws a centered empty-state block for a lazy list: a large faded lock icon, a title and a hint
 * line stacked in a column. Both colors come from the constructor, so the caller chooses the
 * palette. Content is a member extension on LazyItemScope, so it can only be called on an instance
 * from inside a lazy list's item block.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ─── Locked Chats Empty State Item ───────────────────────────────────────────
// Shown when there are no locked chats, with a hint on how to lock one.

class LockedChatsItemContent(private val secondaryTextColor: Color, private val primaryTextColor: Color) {
    @Composable
    fun LazyItemScope.Content() {
        // Full width with 48dp vertical padding centers the column horizontally and spaces it from
        // neighbouring items.
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A null content description keeps the icon out of accessibility, and half alpha
                // dims the secondary color.
                Icon(Icons.Default.Lock, null, Modifier.size(56.dp), tint = secondaryTextColor.copy(alpha = 0.5f))
                Spacer(Modifier.height(12.dp))
                Text("No locked chats (कोई सुरक्षित चैट नहीं)", color = primaryTextColor, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                // Horizontal padding keeps the long hint off the edges when it wraps to several
                // lines.
                Text("To lock a chat, long-press it on the main screen, or toggle 'Chat Lock' in the contact/group profile.",
                    color = secondaryTextColor, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 24.dp))
            }
        }
    }
}
