/*
 * Turns a user-search response into a list of GapporaUserContact and delivers it to onResult on
 * the main dispatcher through the client's shared scope. Network failures, non-2xx statuses and
 * parse errors all yield an empty list, so callers cannot tell them apart from a search with no
 * matches.
 */
package chat.nco.app.data.net

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GapporaLiveClientSearchUsersCallback(
        private val onResult: (List<GapporaUserContact>) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(emptyList()) }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(emptyList()) }
                return
            }
            val json = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
            // A body with no users array counts as zero results.
            val arr = json.getAsJsonArray("users") ?: JsonArray()
            val items = mutableListOf<GapporaUserContact>()
            for (elem in arr) {
                // A non-object element throws here, and the catch then discards the whole list.
                val obj = elem.asJsonObject
                val id = obj.get("id")?.asString ?: ""
                val name = obj.get("username")?.asString ?: ""
                val phone = obj.get("phone_number")?.asString ?: ""
                // A missing carrier gets a fixed default label, while other missing fields become
                // empty strings.
                val carrier = obj.get("carrier")?.asString ?: "Jio 5G"
                // Entries without an id are dropped, so three users where one lacks an id yield
                // two contacts.
                if (id.isNotEmpty()) {
                    items.add(GapporaUserContact(id, name, phone, carrier))
                }
            }
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(items) }
        } catch (e: Exception) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(emptyList()) }
        }
    }
}
