/*
 * A Gson TypeToken that captures the generic List<CallRecord> type despite erasure.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.CallRecord
import com.google.gson.reflect.TypeToken

class CallRecordListType : TypeToken<List<CallRecord>>()
