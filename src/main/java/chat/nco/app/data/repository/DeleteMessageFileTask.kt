package chat.nco.app.data.repository

import java.io.File

/** Deletes the file at [path], ignoring any failure. */
internal fun deleteMessageFile(path: String) {
    // A false return from delete is ignored as well, so callers never learn whether the file was
    // removed.
    try {
        File(path).delete()
    } catch (_: Exception) {
        // Ignored
    }
}
