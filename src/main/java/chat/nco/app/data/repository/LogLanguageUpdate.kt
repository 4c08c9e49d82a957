/*
 * Debug-logs the outcome of a server preferred-language update.
 */
package chat.nco.app.data.repository

import android.util.Log

internal fun logLanguageUpdate(ok: Boolean, err: String?) {
    Log.d("DemoDataRepository", "Server preferred_language updated: ok=$ok, err=$err")
}
