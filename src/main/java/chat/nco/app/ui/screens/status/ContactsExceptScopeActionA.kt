/*
 * Sets the shared privacy scope state to "contacts_except" each time it is invoked, replacing any
 * earlier choice.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

class ContactsExceptScopeActionA(
  private val privacyScopeSelection: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    privacyScopeSelection.value = "contacts_except"
  }
}
