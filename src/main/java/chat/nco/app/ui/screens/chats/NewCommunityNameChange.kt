/*
 * Callable that writes each edit of the community name field into the shared name state.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class NewCommunityNameChange(
    private val newCommunityName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(name: String) {
        newCommunityName.value = name
    }
}
