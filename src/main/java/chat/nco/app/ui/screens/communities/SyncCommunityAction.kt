/*
 * Action that asks DemoDataRepository to upload the community with this id to the server, with
 * SyncCommunityResultHandler showing success or the error as a toast.
 */
package chat.nco.app.ui.screens.communities

import android.content.Context
import chat.nco.app.data.models.Community
import chat.nco.app.data.repository.DemoDataRepository

internal class SyncCommunityAction(private val community: Community, private val context: Context) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.uploadLocalCommunityToServer(
            community.id,
            SyncCommunityResultHandler(context)
        )
    }
}
