/*
 * Applies the result of a server group delete. On success it removes the chat and its messages,
 * records the id in _deletedChatIds, persists prefs and refetches conversations. On failure it
 * shows a toast. onComplete receives ok in both cases, after the state changes.
 */
package chat.nco.app.data.repository

import kotlinx.coroutines.flow.update

internal class DeleteGroupCallback(
    private val onComplete: (Boolean) -> Unit,
    private val conversationId: String
) : Function2<Boolean, String?, Unit> {
    override fun invoke(ok: Boolean, err: String?) {
        if (ok) {
            DemoDataRepository._chats.update { list -> list.filter { it.id != conversationId } }
            DemoDataRepository._messages.update { it - conversationId }
            DemoDataRepository._deletedChatIds.update { it + conversationId }
            DemoDataRepository.persistPrefs()
            DemoDataRepository.fetchServerConversations()
        } else {
            DemoDataRepository._toastMessage.value = "Failed to delete group: $err"
        }
        onComplete(ok)
    }
}
