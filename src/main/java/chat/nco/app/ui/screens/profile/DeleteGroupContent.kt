/*
 * Draws a full-width tappable row with an icon and a bold label. Tapping it only sets the shared
 * showDeleteConfirmDialog state to true, so whoever owns that state must show the confirmation and
 * carry out any deletion. The class implements a composable function type, so an instance can be
 * passed wherever a `@Composable () -> Unit` slot is expected.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────────────────────
// Delete Group button
// ─────────────────────────────────────────────────────────────────────────────
internal class DeleteGroupContent(
    private val showDeleteConfirmDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // clickable comes before padding in the modifier chain, so the whole padded 16 dp area
        // responds to taps, not just the icon and text.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { showDeleteConfirmDialog.value = true }
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null content description leaves the Text as the only label read by accessibility
            // services. The icon and text repeat the same colour literal, so a change to one
            // should be made to the other.
            Icon(Icons.Default.DeleteForever, null, tint = Color(0xFFDC2626))
            Spacer(Modifier.width(14.dp))
            Text(
                "Delete Group (\u0917\u094d\u0930\u0941\u092a \u0939\u091f\u093e\u090f\u0902)",
                color      = Color(0xFFDC2626),
                style      = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
