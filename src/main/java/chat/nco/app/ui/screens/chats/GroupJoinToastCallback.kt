/*
 * Shows a short toast when a group join finishes, choosing one of two fixed messages by the
 * success flag.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context

internal class GroupJoinToastCallback(
    private val context: Context
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, detail: String) {
        // Both branches show on the given context with LENGTH_SHORT, so the two toasts differ only
        // in text.
        if (ok) {
            android.widget.Toast.makeText(
                context,
                "कम्युनिटी में शामिल हो गए ✓",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        } else {
            android.widget.Toast.makeText(
                context,
                "कम्युनिटी में शामिल नहीं हो सके",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
