/*
 * Builds an invite link from the group id and opens the system share chooser with a plain-text
 * message that names the group.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.content.Intent
import chat.nco.app.data.models.ChatSummary

class ShareGroupLinkClick(private val groupId: String, private val currentChat: ChatSummary?, private val context: Context) : Function0<Unit> {
    override fun invoke() {
        val inviteLink = "https://linkwave.example/invite/group/$groupId"
        // The message uses "Group" when the chat summary or its title is null.
        val shareText = "👥 Join '${currentChat?.title ?: "Group"}' on Linkwave: $inviteLink"
        
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareText)
            type = "text/plain"
        }
        context.startActivity(Intent.createChooser(sendIntent, "Share Group Link"))
    }
}
