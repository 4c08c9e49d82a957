/*
 * Click action that opens a community's announcements chat by passing its announcementsChatId to
 * onChatClick.
 */
package chat.nco.app.ui.screens.communities

import chat.nco.app.data.models.Community

internal class AnnouncementsChatClickAction(private val onChatClick: (String) -> Unit, private val community: Community) : () -> Unit {
    override fun invoke() {
        onChatClick(community.announcementsChatId)
    }
}
