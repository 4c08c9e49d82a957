/*
 * Handles the reply to a one-time-code request by parsing an expiry in seconds and an optional dev
 * code from the JSON body. It then delivers either success or an error message through
 * GapporaLiveClient.runOnMain.
 */
package chat.nco.app.data.net

import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RequestOtpCallback(private val onSuccess: (expiresIn: Int, devCode: String?) -> Unit, private val onError: (String) -> Unit, private val cleanUrl: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.runOnMain { onError(e.message ?: "Network error connecting to $cleanUrl") }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val bodyStr = response.body?.string() ?: ""
            if (!response.isSuccessful) { GapporaLiveClient.runOnMain { onError("OTP request failed (${response.code}): $bodyStr") }; return }
            val obj = GapporaLiveClient.gson.fromJson(bodyStr, JsonObject::class.java)
            // If expires_in_seconds is missing, it defaults to 300; dev_code stays null when
            // absent.
            val expiresIn = obj.get("expires_in_seconds")?.asInt ?: 300
            val devCode = obj.get("dev_code")?.asString
            GapporaLiveClient.runOnMain { onSuccess(expiresIn, devCode) }
        } catch (e: Exception) {
            GapporaLiveClient.runOnMain { onError("Failed to parse OTP response: ${e.message}") }
        }
    }
}
