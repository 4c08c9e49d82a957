/*
 * A Gson TypeToken for a map from a string key to a list of ChatMessage.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.ChatMessage
import com.google.gson.reflect.TypeToken

class MessagesByChatType : TypeToken<Map<String, List<ChatMessage>>>()
