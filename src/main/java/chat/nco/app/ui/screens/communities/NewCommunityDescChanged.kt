/*
 * Text-field callback that stores each edit of the community description as typed; trimming
 * happens only on create.
 */
package chat.nco.app.ui.screens.communities

import androidx.compose.runtime.MutableState

internal class NewCommunityDescChanged(
    private val newCommunityDesc: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newCommunityDesc.value = it
    }
}
