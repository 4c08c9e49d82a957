package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.GroupDetails
import chat.nco.app.data.repository.DemoDataRepository

/**
 * The group calls of DemoDataRepository report only success or failure, on the network thread.
 * This turns that report into the group info screen's onRefresh / onError pair, run on the main
 * thread (they show toasts and change screen state).
 */
internal fun groupActionResult(onRefresh: () -> Unit, onError: (String) -> Unit): (Boolean) -> Unit = { ok ->
    GapporaLiveClient.runOnMain { if (ok) onRefresh() else onError("Server request failed") }
}

/** Reloads the group's details from the server into [groupDetails]; [isLoading] is true meanwhile. */
internal fun refreshDetails(groupId: String, isLoading: MutableState<Boolean>, groupDetails: MutableState<GroupDetails?>) {
    isLoading.value = true
    DemoDataRepository.fetchGroupDetails(groupId) { details ->
        groupDetails.value = details
        isLoading.value = false
    }
}
