/*
 * A no-argument callback that passes the story's id, not its userId, to onStatusClick.
 */
package chat.nco.app.ui.screens.status

import chat.nco.app.data.models.UserStatusStory

internal class StoryClickAction(
    private val onStatusClick: (String) -> Unit,
    private val story: UserStatusStory
) : () -> Unit {
    override fun invoke() {
        onStatusClick(story.id)
    }
}
