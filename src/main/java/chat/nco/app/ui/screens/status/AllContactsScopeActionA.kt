/*
 * Sets the shared privacy scope state to "all_contacts" each time it is invoked.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

class AllContactsScopeActionA(
  private val privacyScopeSelection: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    privacyScopeSelection.value = "all_contacts"
  }
}
