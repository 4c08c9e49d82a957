/*
 * Wraps the context, the contacts permission launcher and three state holders in a no-argument
 * function object, and forwards them unchanged to openContactSheet on each call, so a composable
 * can pass it as a plain lambda.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenContactSheetAction(
    private val context: Context,
    private val contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val contactSearchQueryDelegate: MutableState<String>,
    private val contactsPermissionDeniedDelegate: MutableState<Boolean>,
    private val showSelectContactSheetDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * The arguments must stay in openContactSheet's parameter order, and the MutableState holders
     * themselves are passed rather than their values, so the called function can change them.
     */
    override fun invoke() {
        openContactSheet(
            context,
            contactsPermissionLauncher,
            contactSearchQueryDelegate,
            contactsPermissionDeniedDelegate,
            showSelectContactSheetDelegate
        )
    }
}
