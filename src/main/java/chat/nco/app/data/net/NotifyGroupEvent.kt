package chat.nco.app.data.net

import com.google.gson.JsonObject

/** Dispatches a group-specific event to registered listeners. */
internal suspend fun notifyGroupEvent(type: String, data: JsonObject) {
    // The null-safe call drops the event when no group listener is registered.
    GapporaLiveClient.onGroupEvent?.invoke(type, data)
}
