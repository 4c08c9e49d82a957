/*
 * Runs the SIM binding step. The repository's SIM slots become selectable cards, and the Bind SIM
 * button writes the chosen slot as the active SIM, runs a device check, stores the bound flag and
 * finishes the step only on success. The chosen slot and the busy flag live in MutableState
 * holders that this screen shares with SimSlotSelectOuter and SimSlotCardContent, while the result
 * text and its verified flag stay local. The check takes no slot argument, so the active slot has
 * to be written before it runs.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateTextSecondary

@Composable
internal fun SimBindingTitle() {
    Text("SIM Binding", fontWeight = FontWeight.Bold)
}

/**
 * Binds the account to one SIM: the user picks a slot, and binding makes it the active SIM and
 * checks on the device that it is present and ready. Only a verified SIM completes the step; a
 * failure shows the reason and the user may pick another slot.
 */
@Composable
fun SimBindingScreen(onSimBindingComplete: () -> Unit) {
    val context = LocalContext.current
    // Collected as state so the card list redraws whenever the repository's slot list changes. An
    // empty list draws no cards and keeps the button disabled.
    val simSlots by DemoDataRepository.simSlots.collectAsState()
    // slotIndex counts from 0 while the active SIM setting counts from 1.
    val selectedSlotIndex = remember { mutableStateOf(DemoDataRepository.activeSimSlot.value - 1) }
    // Kept as a holder rather than a delegated var because the holder itself is handed to
    // SimSlotSelectOuter and SimSlotCardContent.
    val isVerifying = remember { mutableStateOf(false) }
    var resultMessage by remember { mutableStateOf<String?>(null) }
    // Only picks the colour of the result text, and it keeps the outcome of the last attempt until
    // the next one.
    var verified by remember { mutableStateOf(false) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { SimBindingTopAppBar() }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                "Choose the SIM your number is on. The app stays bound to it.",
                style = MaterialTheme.typography.bodyMedium,
                color = SlateTextSecondary
            )
            Spacer(Modifier.height(12.dp))
            for (slot in simSlots) {
                // Compares zero-based indexes. With the active SIM setting at 2, the starting
                // selection is 1 and the card whose slotIndex is 1 gets the blue border; if no
                // slot has that index, no card is highlighted.
                val isSelected = slot.slotIndex == selectedSlotIndex.value
                // The whole card is the tap target, with a handler built from this slot and the
                // two shared holders.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clickable(onClick = SimSlotSelectOuter(slot, isVerifying, selectedSlotIndex)),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = SlateSurface),
                    border = BorderStroke(1.dp, if (isSelected) GapporaCommBlue else SlateDivider)
                ) {
                    SimSlotCardContent(slot, isSelected, isVerifying, selectedSlotIndex)
                }
            }
            // Absent until the first bind attempt; the text is cyan for a verified SIM and uses
            // the theme's error colour for a failure.
            resultMessage?.let { message ->
                Spacer(Modifier.height(8.dp))
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (verified) GapporaConnectivityCyan else MaterialTheme.colorScheme.error
                )
            }
            Spacer(Modifier.height(16.dp))
            // Runs the check synchronously inside the click. The one-based slot is stored first,
            // then verifyLiveSim reports the outcome, and setSimBound receives that outcome
            // whether true or false, so a failed attempt stores false. onSimBindingComplete is
            // called only after the flag is stored.
            Button(
                onClick = {
                    isVerifying.value = true
                    DemoDataRepository.setActiveSimSlot(selectedSlotIndex.value + 1)
                    val result = DemoDataRepository.verifyLiveSim(context)
                    isVerifying.value = false
                    verified = result.verified
                    resultMessage = result.message
                    DemoDataRepository.setSimBound(result.verified)
                    if (result.verified) onSimBindingComplete()
                },
                enabled = simSlots.isNotEmpty() && !isVerifying.value,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue)
            ) {
                Text("Bind SIM")
            }
        }
    }
}
