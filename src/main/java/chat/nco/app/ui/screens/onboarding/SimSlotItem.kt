/*
 * Draws one SIM slot row as a function object that callers invoke as a @Composable lambda, so an
 * instance can be passed wherever slot content is expected. The isSelectedSim flag set by the
 * caller drives the icon tint, the number color and the status label together. The class keeps no
 * state of its own, so showing a change in selection means building a new instance.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Content of a single SIM slot row: icon, carrier and number on the left, selection state on the right.
 */
internal class SimSlotItem(
    private val isSelectedSim: Boolean,
    private val sim: SimCardSlot
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // SpaceBetween keeps the carrier block at the start and pushes the status label to the far
        // end of the row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Selected slots use the cyan accent, and unselected ones fall back to the
                // secondary text color.
                val simSelectedColor = if (isSelectedSim) GapporaConnectivityCyan else SlateTextSecondary
                Icon(imageVector = Icons.Default.SimCard, contentDescription = null, modifier = Modifier.size(20.dp), tint = simSelectedColor)
                Spacer(modifier = Modifier.width(10.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Shows slotIndex plus one, so a slot with index 0 is labeled "SIM 1".
                    Text(
                        text = "SIM ${sim.slotIndex + 1}: ${sim.carrierName}",
                        color = SlateTextPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A blank number, whether empty or whitespace only, is replaced by a prompt to
                    // type it in below, so this line never renders empty.
                    val numberText = if (sim.phoneNumber.isNotBlank()) sim.phoneNumber else "(Carrier number nahi batata — neeche daalein)"
                    val numberColor = if (isSelectedSim) GapporaConnectivityCyan else SlateTextSecondary
                    Text(text = numberText, color = numberColor, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Shows "ACTIVE ✓" in the blue accent for the selected slot and "Select ➔" in
            // secondary color for the others.
            Text(
                text = if (isSelectedSim) "ACTIVE ✓" else "Select ➔",
                color = if (isSelectedSim) GapporaCommBlue else SlateTextSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
