package chat.nco.app.ui.screens.communities

import android.content.Context
import android.widget.Toast

internal class SyncCommunityResultHandler(private val context: Context) : (Boolean, String?) -> Unit {
    /**
     * Always shows one toast; a failure with no err shows "Sync failed".
     */
    override fun invoke(success: Boolean, err: String?) {
        // Server results arrive on a network thread, and a toast needs the main one.
        chat.nco.app.data.net.GapporaLiveClient.runOnMain {
            val message =
                if (success) "Community synced to server! 🚀"
                else err ?: "Sync failed"
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
