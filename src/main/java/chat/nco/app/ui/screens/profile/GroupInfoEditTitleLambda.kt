/*
 * Function-typed callback that replaces the held MutableState string with whatever string it is
 * invoked with.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

private class GroupInfoEditTitleLambda(
    private val editTitleTextDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Each call overwrites the value outright; nothing is appended or checked.
        editTitleTextDelegate.value = it
    }
}
