/*
 * Clears the active reply quote by setting the shared Compose state to null, so anything reading
 * that state recomposes.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.QuotedMessage

internal class ClearReplyTo(
  private val activeReplyTo: MutableState<QuotedMessage?>,
) : () -> Unit {
  override fun invoke() {
    activeReplyTo.value = null
  }
}
