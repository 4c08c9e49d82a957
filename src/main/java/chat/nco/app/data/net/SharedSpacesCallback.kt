/*
 * Parses a shared-spaces response into ServerSharedSpace entries and keeps only community spaces.
 * Every result goes back through onComplete, launched on the Main dispatcher in
 * GapporaLiveClient.scope. Network failures, HTTP errors and parse errors all deliver an empty
 * list with a message. Success delivers the list with a null message.
 */
package chat.nco.app.data.net

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class SharedSpacesCallback(
    private val onComplete: (List<ServerSharedSpace>, String?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            onComplete(emptyList(), e.message ?: "network_error")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read before the status check and inside the try, so a failed read is
            // reported as a parse error.
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                GapporaLiveClient.scope.launch(Dispatchers.Main) {
                    onComplete(emptyList(), "HTTP ${response.code}")
                }
                return
            }
            // An empty body makes Gson return null here, so the next line throws and ends in the
            // catch.
            val root = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
            // A missing "spaces" key counts as success with an empty list.
            val arr = root.getAsJsonArray("spaces") ?: JsonArray()
            val out = mutableListOf<ServerSharedSpace>()
            arr.forEach { item ->
                val obj = item.asJsonObject
                // A missing kind becomes an empty string, so that entry is skipped.
                val kind = obj["kind"]?.asString.orEmpty()
                // Only community spaces are listed
                if (kind != "community") return@forEach
                // Title falls back to "name", then to "Community". For example, {"title": null,
                // "name": "Club"} yields "Club".
                val title = obj["title"]?.takeUnless { it.isJsonNull }?.asString
                    ?: obj["name"]?.takeUnless { it.isJsonNull }?.asString
                    ?: "Community"
                // A missing id becomes an empty string, and groups are never filled here. isOwner
                // is true only for role "owner" or "admin"; a missing or null role gives false.
                out.add(
                    ServerSharedSpace(
                        id = obj["id"]?.asString ?: "",
                        name = title,
                        description = obj["description"]?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                        groups = emptyList(),
                        isOwner = obj["role"]?.takeUnless { it.isJsonNull }?.asString
                            ?.let { it == "owner" || it == "admin" } == true
                    )
                )
            }
            GapporaLiveClient.scope.launch(Dispatchers.Main) {
                onComplete(out, null)
            }
        } catch (e: Exception) {
            // A non-object array item also lands here, because asJsonObject throws.
            GapporaLiveClient.scope.launch(Dispatchers.Main) {
                onComplete(emptyList(), "Parse error: ${e.message}")
            }
        }
    }

}
