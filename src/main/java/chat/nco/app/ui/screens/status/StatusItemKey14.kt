/*
 * Turns a key function over item pairs into one that takes an index into items.
 */
package chat.nco.app.ui.screens.status

import chat.nco.app.data.models.UserStatusStory

private class StatusItemKey14(
  private val key: (Pair<UserStatusStory, Int>) -> Any,
  private val items: List<Pair<UserStatusStory, Int>>
) : (Int) -> Any {
  /**
   * An index outside items throws.
   */
  override fun invoke(index: Int) = key(items[index])
}
