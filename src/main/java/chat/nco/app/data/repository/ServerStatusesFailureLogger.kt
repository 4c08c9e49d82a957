/*
 * Logs a failed status fetch as a warning under the repository's tag; nothing else changes.
 */
package chat.nco.app.data.repository

import android.util.Log

internal object ServerStatusesFailureLogger : Function1<String, Unit> {
    override fun invoke(err: String) {
        Log.w("DemoDataRepository", "Failed to fetch server statuses: $err")
    }
}
