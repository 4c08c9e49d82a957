/*
 * Draws one lazy-list item: a top gap, a full-width row with an icon and a bold label on a
 * surface-coloured background, and a bottom gap. Tapping the row only sets the shared
 * showLeaveConfirmDialog state to true, so the dialog and the leave action belong to whoever reads
 * that state. The class implements `@Composable (LazyItemScope) -> Unit`, the shape of lazy-list
 * item content, so an instance can be handed straight to an item slot.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────────────────────
// Exit Group button
// ─────────────────────────────────────────────────────────────────────────────
internal class ExitGroupItem(
    private val showLeaveConfirmDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        // Both spacers sit outside the Surface, so they show the parent's background and ignore
        // taps. The item's height is 24 dp, plus the row, plus 8 dp.
        Spacer(Modifier.height(24.dp))
        // The Surface fills the row's width with the theme's surface colour, while the spacers
        // around it stay uncoloured.
        Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
            // clickable comes before padding, so the full 16 dp-padded row is the tap target.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { showLeaveConfirmDialog.value = true }
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no content description, accessibility reads only the label. The icon and
                // text share one colour literal and must be changed together.
                Icon(Icons.Default.ExitToApp, null, tint = Color(0xFFEF4444))
                Spacer(Modifier.width(14.dp))
                Text(
                    "Exit Group",
                    color      = Color(0xFFEF4444),
                    style      = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
