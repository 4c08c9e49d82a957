/*
 * Shows the attachment sheet by setting its shared visibility flag to true when invoked.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class OpenAttachmentSheetAction(
    private val showAttachmentSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAttachmentSheet.value = true
    }
}
