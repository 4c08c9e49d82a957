/*
 * Draws the contact-profile settings list as four stacked rows separated by dividers: chat lock,
 * disappearing messages, encryption verification and add to group. The caller owns all state.
 * Locked status and the contact name arrive as plain values. The three dialog flags and the timer
 * label arrive as MutableState objects. The lock row forwards taps to action functions. Each of
 * the other three rows only sets its dialog flag to true.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.Saffron
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary
import chat.nco.app.ui.theme.VerifiedBlue

/**
 * Nothing here is remembered, so the screen shows exactly what the caller passes in on each
 * recomposition. Only contactId and context reach the lock actions. contactName is used only in
 * the add-to-group subtitle.
 */
@Composable
internal fun ContactProfileContent(
    contactId: String,
    context: Context,
    isLocked: Boolean,
    showDisappearingDialog: MutableState<Boolean>,
    disappearingOption: MutableState<String>,
    showSafetyNumberDialog: MutableState<Boolean>,
    showAddToGroupDialog: MutableState<Boolean>,
    contactName: String
) {
    // The 8dp vertical padding surrounds the whole list, not each row.
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
            // Chat Lock toggle row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { ToggleChatLockAction(contactId, isLocked, context) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This inner Row keeps the icon and the two text lines together. The outer
                // SpaceBetween then pushes the trailing control to the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null contentDescription marks the icon as decorative, because the title
                    // text next to it labels the row.
                    Icon(Icons.Default.Lock, contentDescription = null, tint = Saffron)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(
                            text = "Chat Lock (चैट लॉक)",
                            color = SlateTextPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "Lock and hide this chat with fingerprint / PIN",
                            color = SlateTextSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // checked is read from the isLocked parameter. The Switch does not hold its own
                // state, so it flips only when the caller recomposes this function with a
                // different value.
                Switch(
                    checked = isLocked,
                    // The switch reports the new state directly; only the contact id is captured
                    onCheckedChange = { checked -> ChatLockToggleHandler(contactId, checked) },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = GapporaCommBlue)
                )
            }

            // Each divider sits between two rows. None is drawn above the first row or below the
            // last.
            HorizontalDivider(color = SlateDivider)

            // Disappearing Messages Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showDisappearingDialog.value = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Timer, contentDescription = null, tint = GapporaConnectivityCyan)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(
                            text = "Disappearing Messages (गायब होने वाले संदेश)",
                            color = SlateTextPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Reading disappearingOption.value during composition subscribes this Text
                        // to that state. If the caller stores a new label, for example after a
                        // choice in the dialog, only this subtitle needs to recompose.
                        Text(
                            text = "Ephemeral message timer: ${disappearingOption.value}",
                            color = SlateTextSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The chevron is not clickable on its own. It only hints that the row opens
                // something, and the tap is handled by the row's clickable.
                Text("›", color = SlateTextSecondary, fontSize = 20.sp)
            }

            HorizontalDivider(color = SlateDivider)

            // Safety Numbers verify row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showSafetyNumberDialog.value = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.VerifiedUser, contentDescription = null, tint = VerifiedBlue)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(
                            text = "Encryption Verification (सुरक्षा संख्या सत्यापन)",
                            color = SlateTextPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "Connection security & verification",
                            color = SlateTextSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Text("›", color = SlateTextSecondary, fontSize = 20.sp)
            }

            HorizontalDivider(color = SlateDivider)

            // Add to Group row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showAddToGroupDialog.value = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.GroupAdd, contentDescription = null, tint = GapporaConnectivityCyan)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(
                            text = "Add to Group (ग्रुप में जोड़ें)",
                            color = SlateTextPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // contactName is inserted as given. An empty name leaves a double space in
                        // the sentence.
                        Text(
                            text = "Add $contactName to a new or existing group",
                            color = SlateTextSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The trailing chevron matches the two rows above it, so the three dialog rows
                // line up on the right edge.
                Text("›", color = SlateTextSecondary, fontSize = 20.sp)
            }
        }
}
