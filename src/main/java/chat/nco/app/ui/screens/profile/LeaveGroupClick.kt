/*
 * Click handler that only raises the leave-confirmation dialog flag and performs no leave itself.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

class LeaveGroupClick(private val showLeaveConfirmDialogDelegate: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showLeaveConfirmDialogDelegate.value = true
    }
}
