/*
 * Builds a lazy-list key from the story's userId and ignores the paired Int.
 */
package chat.nco.app.ui.screens.status

import chat.nco.app.data.models.UserStatusStory

internal object RecentStatusKey : (Pair<UserStatusStory, Int>) -> Any {
    override fun invoke(
        it: Pair<UserStatusStory, Int>
    ): Any = "recent-${it.first.userId}"
}
