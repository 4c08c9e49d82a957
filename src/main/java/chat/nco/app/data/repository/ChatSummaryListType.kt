/*
 * A Gson TypeToken that captures the generic List<ChatSummary> type despite erasure.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.ChatSummary
import com.google.gson.reflect.TypeToken

class ChatSummaryListType : TypeToken<List<ChatSummary>>()
