/*
 * Maps a ChatSummary to its id string, for use where a selector is expected.
 */
package chat.nco.app.ui.screens.status

import chat.nco.app.data.models.ChatSummary

object ChatSummaryIdSelector : kotlin.Function1<ChatSummary, kotlin.String> {
  public override fun invoke(it: ChatSummary): kotlin.String = it.id
}
