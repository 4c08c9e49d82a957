/*
 * Turns the HTTP reply for one message's delivery status into a
 * GapporaLiveClient.MessageDeliveries value, built from a per-recipient list and a summary count
 * map. Every outcome is passed to GapporaLiveClient.runOnMain: a network failure, a non-success
 * status or a parsing exception goes to onError, and a parsed body goes to onSuccess.
 */
package chat.nco.app.data.net

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class MessageDeliveriesCallback(
    private val onError: (String) -> Unit,
    private val messageId: String,
    private val onSuccess: (GapporaLiveClient.MessageDeliveries) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.runOnMain { onError(e.message ?: "network_error") }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read before the status check, so it is consumed on error replies too.
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            GapporaLiveClient.runOnMain { onError("Server error (${response.code})") }
            return
        }
        try {
            val obj = JsonParser.parseString(body).asJsonObject
            // If the reply omits message_id, the id given to the constructor is used.
            val msgId = obj.get("message_id")?.asString ?: messageId
            val arr = obj.getAsJsonArray("deliveries") ?: JsonArray()
            // Each array element must be a JSON object, otherwise asJsonObject throws and the
            // catch below reports a parse error. Missing fields fall back to empty strings, "User"
            // or "queued".
            val deliveries = arr.mapNotNull { el ->
                val o = el.asJsonObject
                GapporaLiveClient.RecipientDelivery(
                    recipientId = o.get("recipient_id")?.asString.orEmpty(),
                    username = o.get("username")?.asString ?: "User",
                    phoneNumber = o.get("phone_number")?.asString.orEmpty(),
                    status = o.get("status")?.asString ?: "queued",
                    updatedAt = o.get("updated_at")?.asString.orEmpty()
                )
            }
            val summaryObj = obj.getAsJsonObject("summary")
            val summary = mutableMapOf<String, Int>()
            // A missing summary gives an empty map. A non-numeric count throws and ends as a parse
            // error.
            summaryObj?.keySet()?.forEach { key ->
                summary[key] = summaryObj.get(key)?.asInt ?: 0
            }
            GapporaLiveClient.runOnMain { onSuccess(GapporaLiveClient.MessageDeliveries(msgId, deliveries, summary)) }
        } catch (e: Exception) {
            GapporaLiveClient.runOnMain { onError("Parse error: ${e.message}") }
        }
    }
}
