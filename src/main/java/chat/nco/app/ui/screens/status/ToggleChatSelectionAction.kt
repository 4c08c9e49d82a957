/*
 * Flips one chat's membership in the pending exclude or include set, given whether that chat is
 * currently checked.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary

class ToggleChatSelectionAction(
  private val isChecked: Boolean,
  private val c: ChatSummary,
  private val privacyScopeSelection: MutableState<String>,
  private val tempExcluded: MutableState<Set<String>>,
  private val tempIncluded: MutableState<Set<String>>,
) : () -> Unit {
  override fun invoke() {
    val scope = privacyScopeSelection.value
    // Any scope other than "contacts_except", including "all_contacts", edits tempIncluded.
    if (scope == "contacts_except") {
        // A checked chat is removed and an unchecked one is added. For example, with isChecked
        // true, {a,b} minus a gives {b}. Assigning a new set lets observers of the state see the
        // change.
        tempExcluded.value = if (isChecked) {
            tempExcluded.value - c.id
        } else {
            tempExcluded.value + c.id
        }
    } else {
        tempIncluded.value = if (isChecked) {
            tempIncluded.value - c.id
        } else {
            tempIncluded.value + c.id
        }
    }
  }
}
