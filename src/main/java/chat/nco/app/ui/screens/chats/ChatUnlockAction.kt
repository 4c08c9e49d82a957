/*
 * When invoked, calls the demo repository's lock toggle for the captured chat's id, then shows a
 * short toast through the captured context, so the toggle always runs before the message appears.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.widget.Toast

import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.repository.DemoDataRepository

class ChatUnlockAction(private val chat: ChatSummary, private val context: Context) : () -> Unit {
    override fun invoke() {
                                    DemoDataRepository.toggleLockChat(chat.id)
                                    Toast.makeText(context, "Chat unlocked and moved to main list ✓", Toast.LENGTH_SHORT).show()
                                }
    }
