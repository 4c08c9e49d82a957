/*
 * Handles the result of accepting a pending invitation. On success it picks a conversation id,
 * adds a chat for the inviter to the front of the shared chat list if no chat with that id exists,
 * and persists. It then drops the invitation from the pending list and passes the id to onReady.
 * It reads and writes DemoDataRepository's state flows directly, so it acts on whatever values
 * they hold when the callback fires.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.net.PendingInvitation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class AcceptInvitationCallback(
    private val invitation: PendingInvitation,
    private val onReady: (String) -> Unit,
) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, convId: String?) {
        // A failed accept leaves the invitation pending and adds no chat.
        if (!success) return
        // A null server id falls back to the invitation's own conversation id.
        val finalConvId = convId ?: invitation.conversationId
        if (DemoDataRepository._chats.value.none { it.id == finalConvId }) {
            val timeFmt =
                SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
            val newChat = ChatSummary(
                id = finalConvId,
                title = invitation.inviterUsername,
                lastMessage = "Connection invitation accepted \u2713",
                lastMessageTime = timeFmt,
                lastMessageTimestamp = System.currentTimeMillis(),
                deliveryState = DeliveryState.READ
            )
            DemoDataRepository._chats.value = listOf(newChat) + DemoDataRepository._chats.value
            DemoDataRepository.persistPrefs()
        }
        // This runs whether or not the chat was added, once the accept has succeeded.
        DemoDataRepository._pendingInvitations.value =
            DemoDataRepository._pendingInvitations.value.filter { it.id != invitation.id }
        onReady(finalConvId)
    }
}
