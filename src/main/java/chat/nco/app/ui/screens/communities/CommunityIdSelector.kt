/*
 * Returns a community's id, matching the key shape CommunityItemsKeyLookup expects.
 */
package chat.nco.app.ui.screens.communities

import chat.nco.app.data.models.Community

internal object CommunityIdSelector : Function1<Community, Any?> {
    override operator fun invoke(it: Community): Any? {
        return it.id
    }
}
