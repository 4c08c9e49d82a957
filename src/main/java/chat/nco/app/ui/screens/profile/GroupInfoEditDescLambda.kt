/*
 * Function-typed callback that writes each incoming string into the MutableState passed in,
 * replacing its previous value.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

private class GroupInfoEditDescLambda(
    private val editDescTextDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Setting value lets Compose recompose anything reading this state.
        editDescTextDelegate.value = it
    }
}
