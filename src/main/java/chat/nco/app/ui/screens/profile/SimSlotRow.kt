/*
 * Renders one SIM slot as a padded, full-width row. The left column shows the slot label and phone
 * number. A "BOUND" marker appears at the right only when the slot is active. Being active also
 * changes the label's text and colour.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Row describing one SIM slot; the active slot is highlighted and marked as bound. */
class SimSlotRow(private val isActive: Boolean, private val slot: chat.nco.app.data.models.SimCardSlot, private val primaryTextColor: androidx.compose.ui.graphics.Color, private val secondaryTextColor: androidx.compose.ui.graphics.Color) {
    @androidx.compose.runtime.Composable
    fun invoke() {
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            androidx.compose.foundation.layout.Column {
                // slotIndex is zero-based, so it is shown plus one. For example, an active slot 1
                // with carrier X reads "SIM 2: X ★ [ACTIVE]". An inactive slot keeps a trailing
                // space.
                val s = "SIM ${slot.slotIndex + 1}: ${slot.carrierName} " + if (isActive) "★ [ACTIVE]" else ""
                // The active label uses the theme's cyan colour instead of primaryTextColor.
                androidx.compose.material3.Text(s, color = if (isActive) chat.nco.app.ui.theme.GapporaConnectivityCyan else primaryTextColor, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                // A phone number that is blank or only whitespace is replaced by a detection
                // placeholder.
                androidx.compose.material3.Text(slot.phoneNumber.ifBlank { "Detecting via Radio / Hardware Slot" }, color = secondaryTextColor, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
            }
            // SpaceBetween pushes this marker to the far end of the row. Without it, the column
            // sits alone at the start.
            if (isActive) {
                androidx.compose.material3.Text("BOUND ✓", color = chat.nco.app.ui.theme.GapporaCommBlue, fontSize = 11.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            }
        }
    }
}
