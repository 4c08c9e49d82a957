/*
 * Builds a canned reply for the official assistant chat after a short pause, appends it to that
 * chat's stored messages, updates the chat summary to show it, then persists.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.DeliveryState

import java.util.UUID

import kotlinx.coroutines.delay

// Simulated reply from the official assistant chat, picked by keywords in the sent text.
internal suspend fun sendMessageBotReply(text: String) {
    delay(600)
    val botNow = System.currentTimeMillis()
    val replyTime = DemoDataRepository.formatDisplayTime(botNow)
    // Id is "reply-" plus the first 8 characters of a random UUID.
    val replyId = "reply-${UUID.randomUUID().toString().take(8)}"
    
    val replyText = when {
        // Branches are tried in order and match substrings, so "this status" hits the greeting
        // through "hi" before reaching the status branch.
        text.contains("namaste", ignoreCase = true) || text.contains("hello", ignoreCase = true) || text.contains("hi", ignoreCase = true) ->
            "नमस्ते! 🇮🇳 गैपोरा असिस्टेंट में आपका स्वागत है। सर्वर सुरक्षित कनेक्शन पर सक्रिय है।"
        text.contains("help", ignoreCase = true) || text.contains("madad", ignoreCase = true) ->
            "गैपोरा सहायता: आप सीधे किसी भी मोबाइल नंबर को खोजकर सुरक्षित चैट शुरू कर सकते हैं, कम्युनिटीज़ बना सकते हैं और चैनल्स में जुड़ सकते हैं। 🚀"
        text.contains("status", ignoreCase = true) ->
            "स्टेटस 24 घंटे के लिए एन्क्रिप्टेड रहता है। आप टेक्स्ट, फोटो या वीडियो स्टेटस Updates टैब से पोस्ट कर सकते हैं। 📸"
        else ->
            "संदेश सुरक्षित रूप से प्राप्त हुआ! गैपोरा सर्वर द्वारा संदेश सफलतापूर्वक डिलीवर किया गया। ✓"
    }

    val botMsg = ChatMessage(
        id = replyId,
        conversationId = "official-gappora",
        senderId = "gappora-official",
        senderName = "Gappora Official 🛡️",
        isFromMe = false,
        text = replyText,
        timestamp = replyTime,
        timestampMs = botNow,
        deliveryState = DeliveryState.READ
    )
    
    // A missing entry yields an empty list, so the reply becomes the chat's first message.
    val current = DemoDataRepository._messages.value["official-gappora"].orEmpty()
    DemoDataRepository._messages.value = DemoDataRepository._messages.value + ("official-gappora" to current + botMsg)
    // Only the official chat summary changes; its unread count resets to 0 along with the
    // last-message text and times.
    DemoDataRepository._chats.value = DemoDataRepository._chats.value.map {
        if (it.id == "official-gappora") {
            it.copy(
                lastMessageTimestamp = botNow,
                lastMessage = replyText,
                lastMessageTime = replyTime,
                unreadCount = 0
            )
        } else it
    }
    // Persists after both the message and chat updates are applied.
    DemoDataRepository.persistPrefs()
}
