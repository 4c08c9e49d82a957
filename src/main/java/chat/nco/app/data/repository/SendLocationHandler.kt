/*
 * Sends the device's location as a location message in a conversation, or shows a toast asking for
 * location to be enabled when no fix was obtained.
 */
package chat.nco.app.data.repository

import android.location.Location
import chat.nco.app.data.models.MessageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendLocationHandler(
    private val conversationId: String,
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        if (loc == null) {
            DemoDataRepository._toastMessage.value = "Location nahi mili. GPS/Location ON karke dobara try karein"
        } else {
            // Send the location message on the main dispatcher.
            DemoDataRepository.repoScope.launch(Dispatchers.Main) {
                // The coordinates travel as separate fields, and the text is only a fixed label.
                DemoDataRepository.sendMessage(
                    conversationId = conversationId,
                    text = "📍 Location",
                    messageType = MessageType.LOCATION,
                    latitude = loc.latitude,
                    longitude = loc.longitude,
                )
            }
        }
    }
}
