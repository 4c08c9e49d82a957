/*
 * Text-field callback that stores each edit of the community name as typed; CreateCommunityAction
 * trims it later.
 */
package chat.nco.app.ui.screens.communities

import androidx.compose.runtime.MutableState

internal class NewCommunityNameChanged(
    private val newCommunityName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newCommunityName.value = it
    }
}
