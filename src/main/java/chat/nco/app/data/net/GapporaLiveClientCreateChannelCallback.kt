/*
 * Converts an OkHttp create-channel response into a ServerChannel or an error string, posting each
 * outcome to onComplete on the Main dispatcher through GapporaLiveClient.scope. The original name,
 * handle and description are kept so they can stand in for fields the server omits.
 */
package chat.nco.app.data.net

import kotlinx.coroutines.launch

/**
 * ======================================
 *   GapporaLiveClient
 *   createChannel 回调处理
 * ======================================
 */
internal class GapporaLiveClientCreateChannelCallback(
  private val onComplete: (ServerChannel?, String?) -> Unit,
  private val name: String,
  private val handle: String,
  private val description: String,
) : okhttp3.Callback {
  /**
   * Network-level failures are handed to reportChannelFailure on the main thread.
   */
  override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
    GapporaLiveClient.scope.launch(kotlinx.coroutines.Dispatchers.Main) { reportChannelFailure(onComplete, e) }
  }
  override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
    try {
      // A missing body becomes "", so a failed status reports "Server error: " with nothing after
      // it.
      val body = response.body?.string() ?: ""
      if (!response.isSuccessful) {
        GapporaLiveClient.scope.launch(kotlinx.coroutines.Dispatchers.Main) { onComplete(null, "Server error: $body") }
        return
      }
      // An empty body makes Gson return null here, so the next json.get throws and is reported as
      // a parse error.
      val json = GapporaLiveClient.gson.fromJson(body, com.google.gson.JsonObject::class.java)
      // Absent fields fall back to the requested values, to empty strings, or to a followers count
      // of 1.
      val channel = ServerChannel(
        id            = json.get("id")?.asString ?: "",
        name          = json.get("name")?.asString ?: name,
        handle        = json.get("handle")?.asString ?: handle,
        description   = json.get("description")?.takeUnless { it.isJsonNull }?.asString ?: description,
        avatarUrl     = json.get("avatar_url")?.takeUnless { it.isJsonNull }?.asString ?: "",
        createdBy     = json["created_by"]?.takeUnless { it.isJsonNull }?.asString ?: "",
        followersCount = json["followers_count"]?.takeUnless { it.isJsonNull }?.asInt ?: 1,
        createdAt     = json["created_at"]?.takeUnless { it.isJsonNull }?.asString ?: "",
      )
      GapporaLiveClient.scope.launch(kotlinx.coroutines.Dispatchers.Main) { onComplete(channel, null) }
    } catch (e: Exception) {
      GapporaLiveClient.scope.launch(kotlinx.coroutines.Dispatchers.Main) { onComplete(null, "Parse error: ${e.message}") }
    }
  }
}
