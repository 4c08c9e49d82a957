/*
 * Maps an index to the content type of the matching pair in items.
 */
package chat.nco.app.ui.screens.status

import chat.nco.app.data.models.UserStatusStory

private class StatusItemContentType3(
  private val contentType: (Pair<UserStatusStory, Int>) -> Any?,
  private val items: List<Pair<UserStatusStory, Int>>
) : (Int) -> Any? {
  /**
   * The index must lie within items, or the lookup throws.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
