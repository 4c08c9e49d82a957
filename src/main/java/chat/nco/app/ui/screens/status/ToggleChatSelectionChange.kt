/*
 * Applies a checkbox's new checked value to one chat's entry in the pending exclude or include
 * set.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary

class ToggleChatSelectionChange(
  private val c: ChatSummary,
  private val privacyScopeSelection: MutableState<String>,
  private val tempExcluded: MutableState<Set<String>>,
  private val tempIncluded: MutableState<Set<String>>,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    // Under "contacts_except" the chat goes into tempExcluded, and under any other scope into
    // tempIncluded.
    if (privacyScopeSelection.value == "contacts_except") {
        // Here checked is the new state, so true adds the id. Adding an id that is already present
        // leaves the set unchanged.
        tempExcluded.value = if (checked) tempExcluded.value + c.id else tempExcluded.value - c.id
    } else {
        tempIncluded.value = if (checked) tempIncluded.value + c.id else tempIncluded.value - c.id
    }
  }
}
