/*
 * Value-change callback that copies each edit of the name field into the caller's state, which
 * recomposes its readers.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

@Suppress("FunctionNaming", "UnusedPrivateClass")
internal class NewChannelNameSetter(
    private val newChannelName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        newChannelName.value = value
    }
}
