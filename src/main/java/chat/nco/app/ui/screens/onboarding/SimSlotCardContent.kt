/*
 * Draws one SIM slot as a row inside a caller's column, with the selection control and slot
 * details grouped on the left and an optional badge on the right. Picking the slot writes its
 * index into the caller-owned selectedSlotIndex state, which is ignored while isVerifying holds
 * true. The isSelected flag is passed in rather than read from selectedSlotIndex here, so the
 * caller decides which slot shows as checked.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.ui.theme.EmeraldDark
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Card content for a single SIM slot: a radio button with the slot details,
 * and an eSIM badge on the right when the slot is an eSIM.
 */
@Composable
internal fun ColumnScope.SimSlotCardContent(
    slot: SimCardSlot,
    isSelected: Boolean,
    isVerifying: MutableState<Boolean>,
    selectedSlotIndex: MutableState<Int>
) {
    // SpaceBetween pins the detail group to the start and the badge, when present, to the end of
    // the full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = isSelected,
                onClick = remember(slot) {
                    {
                        // While verification runs, taps do nothing, so the chosen slot cannot
                        // change mid-check.
                        if (!isVerifying.value) {
                            // Stores the zero-based slotIndex; slot 0 is labelled "SIM 1" in the
                            // title below, and tapping the already-selected slot writes the same
                            // value again.
                            selectedSlotIndex.value = slot.slotIndex
                        }
                    }
                },
                colors = RadioButtonDefaults.colors(
                    selectedColor = GapporaCommBlue,
                    unselectedColor = SlateTextSecondary
                )
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                // With slot index 0, this reads like "🇺🇸 SIM 1: Carrier (Country)", with the emoji
                // and names taken from the slot.
                Text(
                    text = "${slot.flagEmoji} SIM ${slot.slotIndex + 1}: ${slot.carrierName} (${slot.countryName})",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SlateTextPrimary
                )
                Text(
                    text = slot.phoneNumber,
                    style = MaterialTheme.typography.bodySmall,
                    color = SlateTextSecondary
                )
                // Shows only the stored ICCID suffix after the label, never a full ICCID.
                Text(
                    text = "ICCID: ${slot.iccIdSuffix}",
                    style = MaterialTheme.typography.labelSmall,
                    color = GapporaConnectivityCyan
                )
            }
        }
        // A physical SIM gets no right-hand element, and the detail group stays at the start.
        if (slot.isEsim) {
            // The background is EmeraldDark at 30% alpha, and the label on it uses the same color
            // at full opacity.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = EmeraldDark.copy(alpha = 0.3f)
            ) {
                Text(
                    text = "eSIM",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = EmeraldDark
                )
            }
        }
    }
}
