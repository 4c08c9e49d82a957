/*
 * Returns a callback that, when invoked, sets showAboutAppDialog to true.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

internal fun ShowAboutAppDialogAction(showAboutAppDialog: MutableState<Boolean>): () -> Unit =
    {
        showAboutAppDialog.value = true
    }
