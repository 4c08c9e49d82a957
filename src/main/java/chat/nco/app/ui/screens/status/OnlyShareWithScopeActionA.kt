/*
 * Sets the shared privacy scope state to "only_share_with" each time it is invoked, replacing any
 * earlier choice.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

class OnlyShareWithScopeActionA(
  private val privacyScopeSelection: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    privacyScopeSelection.value = "only_share_with"
  }
}
