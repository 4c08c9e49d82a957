package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * Renders the SIM card section. All state is owned by the caller, and this function writes to it
 * only from the two button clicks.
 */
@Composable
internal fun ColumnScope.ProfileSettingsSimCardContent(
    secondaryTextColor: Color,
    primaryTextColor: Color,
    simSlots: State<List<SimCardSlot>>,
    cardVariantBg: Color,
    activeSimSlot: State<Int>,
    sim1: SimCardSlot,
    myPhone: State<String>,
    sim2: SimCardSlot,
    showSimDialog: MutableState<Boolean>,
    actualSimNumberInput: MutableState<String>,
    actualSimCarrierInput: MutableState<String>,
    showEditActualSimDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the title text beside it already names
            // the section.
            Icon(
                imageVector = Icons.Default.SimCard,
                contentDescription = null,
                tint = GapporaConnectivityCyan
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Hardware SIM & Dual-SIM Binding",
                color = primaryTextColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
        Spacer(Modifier.height(10.dp))
        // Reading simSlots.value here makes this section recompose when the list changes. An empty
        // list shows no cards, but both buttons still appear.
        for (slot2 in simSlots.value) {
            // activeSimSlot is 1-based, slotIndex is 0-based
            val isActive = activeSimSlot.value == slot2.slotIndex + 1
            // Only the active slot gets an outline and a filled background, so at most one card is
            // highlighted. For example, activeSimSlot 1 matches slotIndex 0.
            val stroke: BorderStroke? =
                if (isActive) BorderStroke(1.dp, GapporaCommBlue) else null

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                shape = RoundedCornerShape(8.dp),
                color = if (isActive) cardVariantBg else Color.Transparent,
                border = stroke
            ) {
                SimSlotRow(
                    isActive,
                    slot2,
                    primaryTextColor,
                    secondaryTextColor
                ).invoke()
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = "UPI-Grade Outbound Silent SMS Binding · Zero OTP Needed",
            color = secondaryTextColor,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = remember { { showSimDialog.value = true } },
                shape = RoundedCornerShape(8.dp),
                content = { Text(text = "Switch SIM", color = primaryTextColor) }
            )
            // The keys are the State holders, not their values. A new active slot or phone number
            // does not rebuild this lambda, but passing a different holder or SimCardSlot does.
            val onEditSimInfo = remember(
                activeSimSlot,
                sim1,
                myPhone,
                sim2
            ) {
                {
                    ProfileSettingsSimBindingAction(
                        sim1,
                        sim2,
                        activeSimSlot,
                        myPhone,
                        actualSimNumberInput,
                        actualSimCarrierInput,
                        showEditActualSimDialog
                    )
                }
            }
            Button(
                onClick = onEditSimInfo,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
                content = { Text(text = "Edit SIM Info") }
            )
        }
    }
}
