/*
 * Opens the contact picker, confirms a new broadcast list and draws the header card of the locked
 * folder. openContactSheet and the broadcast action work only through the MutableState holders
 * they are passed and through DemoDataRepository calls, so the caller's composables react to the
 * flags they set.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.Saffron

/**
 * Opens the select-contact sheet. With READ_CONTACTS the phone book is matched against the
 * directory first; without it the permission is asked for (the launcher's result opens the sheet).
 */
internal fun openContactSheet(
    context: Context,
    contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    contactSearchQuery: MutableState<String>,
    contactsPermissionDenied: MutableState<Boolean>,
    showSelectContactSheet: MutableState<Boolean>
) {
    // Cleared before either branch, so the search always starts empty on this path.
    contactSearchQuery.value = ""
    if (DemoDataRepository.hasContactsPermission(context)) {
        // Clears the denied flag so the sheet hides its "Allow contacts access" row once
        // permission exists.
        contactsPermissionDenied.value = false
        // Phone contacts are loaded and matched before the sheet flag is set.
        DemoDataRepository.loadPhoneContactsAndMatch(context)
        showSelectContactSheet.value = true
    } else {
        // This is the same action the sheet's "Allow contacts access" row runs; the sheet flag is
        // not set here.
        ChatsScreenContactsPermissionAction(contactsPermissionLauncher)()
    }
}

/** "Broadcast": creates the list from the checked recipients, then closes and resets the dialog. */
internal class ChatsScreenBroadcastOnClick(
    private val context: Context,
    private val broadcastRecipients: MutableState<Set<String>>,
    private val newBroadcastName: MutableState<String>,
    private val showNewBroadcastDialog: MutableState<Boolean>,
    private val selectedChatIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // With no recipients it only warns. The dialog stays open and its name and recipients are
        // left untouched.
        if (broadcastRecipients.value.isEmpty()) {
            Toast.makeText(context, "Select at least one recipient", Toast.LENGTH_SHORT).show()
            return
        }
        // Blank or whitespace-only names fall back to "Broadcast List"; "  Family " becomes
        // "Family".
        val name = newBroadcastName.value.trim().ifBlank { "Broadcast List" }
        DemoDataRepository.createBroadcast(name, broadcastRecipients.value.toList())
        // Closes the dialog and resets its state. It also empties the list selection, so the same
        // chats are not preselected next time.
        showNewBroadcastDialog.value = false
        newBroadcastName.value = ""
        broadcastRecipients.value = emptySet()
        selectedChatIds.value = emptySet()
        // The confirmation shows the trimmed or default name that was actually used.
        Toast.makeText(context, "Broadcast list \"$name\" created 📢", Toast.LENGTH_SHORT).show()
    }
}

/** First item of the locked folder: what the folder is and how a chat leaves it. */
@Composable
internal fun LockedChatsHeader(cardBg: Color, primaryTextColor: Color, secondaryTextColor: Color) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // No content description, since the title and text beside the icon describe the card.
            Icon(Icons.Default.Lock, contentDescription = null, tint = Saffron)
            Spacer(Modifier.width(10.dp))
            Column {
                lockedChatsTitle()
                Text(
                    "These chats are hidden from the main list. Tap the lock on a chat to move it back.",
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
