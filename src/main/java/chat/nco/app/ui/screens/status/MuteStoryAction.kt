/*
 * A no-argument callable that calls DemoDataRepository.muteContactStatus with the story's userId
 * each time it is invoked.
 */
package chat.nco.app.ui.screens.status

import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.data.repository.DemoDataRepository

internal class MuteStoryAction(
    private val story: UserStatusStory
) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.muteContactStatus(story.userId)
    }
}
