/*
 * Turns the server's reply to a group creation into repository state. On success it builds an
 * admin-owned, already-read group ChatSummary, puts it first in DemoDataRepository._chats,
 * persists prefs, requests a server conversation fetch, then gives convId to onReady. On failure
 * it logs, sets a toast and gives null to onReady.
 */
package chat.nco.app.data.repository

import android.util.Log

import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.DeliveryState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.update

internal class GroupCreatedCallback(
    private val title: String,
    private val userIds: List<String>,
    private val onReady: ((String?) -> Unit)?
) : Function2<String?, String?, Unit> {
    override fun invoke(convId: String?, err: String?) {
        if (convId != null) {
            val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
            val newChat = ChatSummary(
                id = convId,
                title = title,
                isBroadcast = false,
                isGroup = true,
                lastMessage = "You created group \"$title\" with ${userIds.size + 1} members",
                lastMessageTime = timeFmt,
                lastMessageTimestamp = System.currentTimeMillis(),
                unreadCount = 0,
                deliveryState = DeliveryState.READ,
                role = "admin",
                memberStatus = "active",
                memberCount = userIds.size + 1
            )
            // Drops any existing entry with convId before prepending, so the id is never listed
            // twice.
            DemoDataRepository._chats.update { listOf(newChat) + it.filter { c -> c.id != convId } }
            DemoDataRepository.persistPrefs()
            // Also refresh the conversation list from the server
            DemoDataRepository.fetchServerConversations()

            // Called only after _chats holds the new group, so the caller can open it at once.
            onReady?.invoke(convId)
        } else {
            Log.w("DemoDataRepository", "Failed to create group on server: $err")
            DemoDataRepository._toastMessage.value = "Failed to create group: $err"
            onReady?.invoke(null)
        }
    }
}
