/*
 * Adapts a per-community key function to index lookups, returning key(items[index]); out-of-range
 * indexes throw.
 */
package chat.nco.app.ui.screens.communities

import chat.nco.app.data.models.Community

internal class CommunityItemsKeyLookup(
    private val key: (Community) -> Any?,
    private val items: List<Community>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
