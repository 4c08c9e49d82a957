/*
 * Draws the sheets and dialogs of the chat screen. Each one is controlled by a MutableState that
 * ChatDetailScreen owns and composes it for: a non-null message or true flag shows it, and writing
 * null or false removes it. The choices made in them call DemoDataRepository and then clear that
 * state, so the sheet or dialog leaves composition. The attachment sheet only closes itself and
 * calls the launchers the screen passes in.
 */
package chat.nco.app.ui.screens.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.models.QuotedMessage
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.SlateSurface

/**
 * Reactions offered at the top of the action sheet, in this order.
 */
private val quickReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * The shared row of the sheets; the whole row width is clickable.
 */
@Composable
private fun SheetRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    )
}

/**
 * Actions on the selected message: quick reactions, reply, copy, forward, star, translate, edit
 * (own text), delete for me, delete for everyone (own).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MessageActionSheet(
    msg: ChatMessage,
    conversationId: String,
    context: Context,
    selectedMessageForAction: MutableState<ChatMessage?>,
    activeReplyTo: MutableState<QuotedMessage?>,
    forwardingMessage: MutableState<ChatMessage?>,
    editingMessage: MutableState<ChatMessage?>,
) {
    // Clearing the selection is what closes the sheet, because the caller composes it only while a
    // message is selected.
    val close = { selectedMessageForAction.value = null }
    ModalBottomSheet(onDismissRequest = close, containerColor = SlateSurface) {
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            // A message deleted for everyone offers only "Delete for me".
            if (!msg.isDeletedForEveryone) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One toggle action is built for this message; each emoji calls it and then
                    // closes the sheet.
                    val react = ReactionToggleAction(conversationId, msg)
                    quickReactions.forEach { emoji ->
                        Text(emoji, fontSize = 26.sp, modifier = Modifier.clickable { react(emoji); close() }.padding(6.dp))
                    }
                }
                SheetRow(Icons.AutoMirrored.Filled.Reply, "Reply") {
                    // Own messages are quoted as "You"; the quote keeps the message id, sender and
                    // text for the composer preview.
                    activeReplyTo.value = QuotedMessage(msg.id, if (msg.isFromMe) "You" else msg.senderName, msg.text)
                    close()
                }
                SheetRow(Icons.Default.ContentCopy, "Copy") {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(ClipData.newPlainText("message", msg.text))
                    Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
                    close()
                }
                SheetRow(Icons.AutoMirrored.Filled.Forward, "Forward") { forwardingMessage.value = msg; close() }
                // The label follows the current star state; both cases call the same toggle.
                SheetRow(Icons.Default.Star, if (msg.isStarred) "Unstar" else "Star") {
                    DemoDataRepository.toggleStarMessage(conversationId, msg.id)
                    close()
                }
                if (msg.messageType == MessageType.TEXT) {
                    // With no translation yet the row offers to translate, otherwise to show the
                    // original; both call translateMessage.
                    SheetRow(Icons.Default.Translate, if (msg.translatedText == null) "Translate (भाषा अनुवाद 🌐)" else "Show original only") {
                        DemoDataRepository.translateMessage(conversationId, msg.id)
                        close()
                    }
                }
                // Only own text messages can be edited.
                if (msg.isFromMe && msg.messageType == MessageType.TEXT) {
                    SheetRow(Icons.Default.Edit, "Edit") { editingMessage.value = msg; close() }
                }
            }
            SheetRow(Icons.Default.Delete, "Delete for me") {
                DemoDataRepository.deleteMessage(conversationId, msg.id)
                close()
            }
            // Only the sender may delete for everyone, and only once.
            if (msg.isFromMe && !msg.isDeletedForEveryone) {
                SheetRow(Icons.Default.DeleteForever, "Delete for everyone") {
                    DemoDataRepository.deleteMessageForEveryone(conversationId, msg.id)
                    close()
                }
            }
        }
    }
}

/** Forward: pick the chats the message goes to. */
@Composable
internal fun ForwardMessageDialog(msg: ChatMessage, conversationId: String, forwardingMessage: MutableState<ChatMessage?>) {
    // The chosen targets live only as long as the dialog is composed, so reopening it starts with
    // none selected.
    val chats = DemoDataRepository.chats.collectAsState()
    val targets = remember { mutableStateOf<Set<String>>(emptySet()) }
    AlertDialog(
        onDismissRequest = { forwardingMessage.value = null },
        title = { Text("Forward to...") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // The current chat and official chats are not offered as targets.
                items(chats.value.filter { it.id != conversationId && !it.isOfficial }, key = { it.id }) { chat ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable {
                        // Tapping a row adds the chat to the set, or removes it if it is already
                        // there.
                        targets.value = if (chat.id in targets.value) targets.value - chat.id else targets.value + chat.id
                    }) {
                        // onCheckedChange is null so taps go to the row handler and the checkbox
                        // only shows the state.
                        Checkbox(checked = chat.id in targets.value, onCheckedChange = null)
                        Text(chat.title)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = targets.value.isNotEmpty(), onClick = {
                DemoDataRepository.forwardMessage(msg, targets.value.toList())
                forwardingMessage.value = null
            }) { Text("Forward") }
        },
        dismissButton = { TextButton(onClick = { forwardingMessage.value = null }) { Text("Cancel") } }
    )
}

/** Edit an own text message. */
@Composable
internal fun EditMessageDialog(msg: ChatMessage, conversationId: String, editingMessage: MutableState<ChatMessage?>) {
    // Keyed by message id, so editing a different message starts from that message's text.
    val text = remember(msg.id) { mutableStateOf(msg.text) }
    // Save is disabled for blank text, and the saved text is trimmed.
    AlertDialog(
        onDismissRequest = { editingMessage.value = null },
        title = { Text("Edit message") },
        text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth()) },
        confirmButton = {
            TextButton(enabled = text.value.isNotBlank(), onClick = {
                DemoDataRepository.editMessage(conversationId, msg.id, text.value.trim())
                editingMessage.value = null
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { editingMessage.value = null }) { Text("Cancel") } }
    )
}

/** The attachment drawer: gallery photo, camera, video, document, location, contact. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AttachmentSheet(
    showAttachmentSheet: MutableState<Boolean>,
    onPhoto: () -> Unit,
    onCamera: () -> Unit,
    onVideo: () -> Unit,
    onDocument: () -> Unit,
    onLocation: () -> Unit,
    onContact: () -> Unit,
) {
    // Each choice first closes the sheet and then runs its launcher.
    fun pick(action: () -> Unit): () -> Unit = { showAttachmentSheet.value = false; action() }
    ModalBottomSheet(onDismissRequest = { showAttachmentSheet.value = false }, containerColor = SlateSurface) {
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            // Every row closes the sheet through pick before its own action runs.
            SheetRow(Icons.Default.Image, "Photo", pick(onPhoto))
            SheetRow(Icons.Default.CameraAlt, "Camera", pick(onCamera))
            SheetRow(Icons.Default.Videocam, "Video", pick(onVideo))
            SheetRow(Icons.AutoMirrored.Filled.InsertDriveFile, "Document", pick(onDocument))
            SheetRow(Icons.Default.Place, "Location", pick(onLocation))
            SheetRow(Icons.Default.Person, "Contact", pick(onContact))
        }
    }
}
