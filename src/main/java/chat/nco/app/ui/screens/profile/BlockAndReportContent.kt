/*
 * Renders two full-width tappable rows for one contact: one to block or unblock it and one to
 * report it, with a divider between them. The block row's icon, tint and label all come from the
 * caller's isBlocked flag, so the row only changes when the caller recomposes with a new value.
 * Each tap builds its action with the given context and invokes it at once.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.AccentRed
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateDivider

@Composable
fun BlockAndReportContent(contactId: String, context: Context, isBlocked: Boolean, contactName: String) {
    Column(modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)) {
        // clickable comes before padding, so the whole padded row, not just its inner content,
        // takes taps. The trailing () invokes what ToggleBlockContactAction returns.
        Row(modifier = Modifier
            .fillMaxWidth()
            .clickable { ToggleBlockContactAction(contactId, context, isBlocked)() }
            .padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // contentDescription is null, so screen readers rely on the Text label beside it. When
            // isBlocked is true, a cyan check icon replaces the red block icon.
            Icon(
                imageVector = if (isBlocked) Icons.Filled.CheckCircle else Icons.Filled.Block,
                contentDescription = null,
                tint = if (isBlocked) GapporaConnectivityCyan else AccentRed
            )
            Spacer(modifier = Modifier.width(14.dp))
            // The label reads Unblock when isBlocked is true and Block otherwise, with the same
            // colour as the icon above.
            Text(
                text = if (isBlocked) "Unblock $contactName (अनब्लॉक करें)" else "Block $contactName (ब्लॉक करें)",
                color = if (isBlocked) GapporaConnectivityCyan else AccentRed,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        HorizontalDivider(color = SlateDivider)
        // The report action gets only the context; neither contactId nor isBlocked is passed to
        // it.
        Row(modifier = Modifier
            .fillMaxWidth()
            .clickable { ReportContactAction(context)() }
            .padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.Filled.ThumbDown, contentDescription = null, tint = AccentRed)
            Spacer(modifier = Modifier.width(14.dp))
            Text(
                text = "Report $contactName (शिकायत दर्ज करें)",
                color = AccentRed,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
