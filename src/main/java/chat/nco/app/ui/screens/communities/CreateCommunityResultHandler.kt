package chat.nco.app.ui.screens.communities

import android.content.Context
import android.widget.Toast

internal class CreateCommunityResultHandler(private val context: Context) : (Boolean, String?) -> Unit {
    /**
     * A failure shows the error text when there is one, and never the success text.
     */
    override fun invoke(success: Boolean, err: String?) {
        // Server results arrive on a network thread, and a toast needs the main one.
        chat.nco.app.data.net.GapporaLiveClient.runOnMain {
            if (!success) {
                if (err != null) Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
            } else
                Toast.makeText(context, "कम्युनिटी सफलतापूर्वक बनाई गई! ✓", Toast.LENGTH_SHORT).show()
        }
    }
}
