/*
 * Callback for live group events. A group_deleted event that carries a conversation id removes
 * that chat locally, and every event then triggers a fresh fetch of the server's conversations.
 */
package chat.nco.app.data.repository

import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.update

internal object GroupEventHandler :
    Function2<String, JsonObject, (Unit)> {
    override fun invoke(type: String, data: JsonObject) {
        Log.d("DemoDataRepository", "Received live group event: $type")
        // Handle local deletions instantly
        if (type == "group_deleted") {
            // A missing conversation_id becomes blank, which skips the local removal but still
            // refetches.
            val convId = data.get("conversation_id")?.asString ?: ""
            if (convId.isNotBlank()) {
                DemoDataRepository._chats.update { list -> list.filter { it.id != convId } }
                DemoDataRepository._messages.update { it - convId }
                DemoDataRepository._deletedChatIds.update { it + convId }
                DemoDataRepository.persistPrefs()
            }
        }
        // Always reconcile against the server
        DemoDataRepository.fetchServerConversations()
    }
}
