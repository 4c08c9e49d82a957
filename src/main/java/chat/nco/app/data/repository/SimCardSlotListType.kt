/*
 * A Gson TypeToken that captures the generic List<SimCardSlot> type despite erasure.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.SimCardSlot
import com.google.gson.reflect.TypeToken

class SimCardSlotListType : TypeToken<List<SimCardSlot>>()
