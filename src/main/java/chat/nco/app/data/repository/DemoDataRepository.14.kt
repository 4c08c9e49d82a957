package chat.nco.app.data.repository

import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.ServerStatusItem
import chat.nco.app.data.net.ServerStatusViewer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object DemoDataRepository {

    // ─── Backing StateFlows ───────────────────────────────────────────────────

    internal val _statuses          = MutableStateFlow<List<UserStatusStory>>(emptyList())
    internal val _myStatuses        = MutableStateFlow<List<UserStatusStory>>(emptyList())
    internal val _mutedStatuses     = MutableStateFlow<List<UserStatusStory>>(emptyList())
    private val _statusPrivacy      = MutableStateFlow("contacts")
    private val _statusExcludedIds  = MutableStateFlow<Set<String>>(emptySet())
    private val _statusIncludedIds  = MutableStateFlow<Set<String>>(emptySet())
    private val _isSimBound         = MutableStateFlow(false)
    private val _zeroDataLossProtection = MutableStateFlow(false)

    // ─── Status operations ────────────────────────────────────────────────────

    /**
     * Delete a status story from local state immediately, then notify the
     * server in the background.
     */
    fun deleteStatusStory(statusId: String) {
        // The id is removed from all three lists because a story may sit in any of them.
        _myStatuses.value =
            _myStatuses.value.filter { it.id != statusId }
        _statuses.value = _statuses.value.filter { it.id != statusId }
        _mutedStatuses.value =
            _mutedStatuses.value.filter { it.id != statusId }
        persistPrefs()
        // The server call runs after local state is saved, and runCatching discards any failure,
        // so a failed delete on the server does not bring the story back locally.
        CoroutineScope(Dispatchers.IO).launch { runCatching { GapporaLiveClient.deleteStatus(statusId) } }
    }

    /** Mark a status story as seen for the current user. */
    fun markStatusSeen(statusId: String) {
        // viewCount rises by one on every call, including for a story already marked viewedByMe.
        _statuses.value =
            _statuses.value.map { s ->
                if (s.id == statusId) s.copy(viewedByMe = true, viewCount = s.viewCount + 1) else s
            }
        _mutedStatuses.value =
            _mutedStatuses.value.map { s ->
                if (s.id == statusId) s.copy(viewedByMe = true, viewCount = s.viewCount + 1) else s
            }
        persistPrefs()
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { GapporaLiveClient.markStatusViewed(statusId) }
        }
    }

    /**
     * Fetch the viewer list for one of my statuses from the server and pass it
     * to [onResult].
     */
    fun fetchStatusViewers(statusId: String, onResult: (List<ServerStatusViewer>) -> Unit) {
        // On failure the callback gets an empty list, the same result as a status with no viewers.
        GapporaLiveClient.fetchStatusViewers(statusId, onResult) { onResult(emptyList()) }
    }

    fun muteContactStatus(userId: String) {
        // Stories move from the visible list to the muted list. A second call finds nothing left
        // to move.
        val toMute = _statuses.value.filter { it.userId == userId }
            .map { it.copy(isMuted = true) }
        _statuses.value =
            _statuses.value.filter { it.userId != userId }
        _mutedStatuses.value = _mutedStatuses.value + toMute
        persistPrefs()
        CoroutineScope(Dispatchers.IO).launch { runCatching { GapporaLiveClient.muteContactStatus(userId) } }
    }

    fun unmuteContactStatus(userId: String) {
        val toUnmute = _mutedStatuses.value.filter { it.userId == userId }
            .map { it.copy(isMuted = false) }
        _mutedStatuses.value =
            _mutedStatuses.value.filter { it.userId != userId }
        // Unmuted stories are added to the end of the visible list, not back in their earlier
        // positions.
        _statuses.value = _statuses.value + toUnmute
        persistPrefs()
        CoroutineScope(Dispatchers.IO).launch { runCatching { GapporaLiveClient.unmuteContactStatus(userId) } }
    }

    /**
     * Both id sets are replaced, not merged, so leaving one out clears it.
     */
    fun setStatusPrivacy(
        scope: String,
        excluded: Set<String> = emptySet(),
        included: Set<String> = emptySet()
    ) {
        _statusPrivacy.value = scope
        _statusExcludedIds.value = excluded
        _statusIncludedIds.value = included
    }

    // ─── Incoming server updates ──────────────────────────────────────────────

    /** Upsert an incoming server status story. */
    internal fun handleIncomingStatus(item: ServerStatusItem) {
        // A user counts as muted only while at least one of their stories is in the muted list.
        val isMuted = _mutedStatuses.value.any { it.userId == item.userId }
        val story   = mapServerStatus(item, isMyStatus = false, isMuted = isMuted)
        // The incoming story goes to the head of its list, and any older copy with the same id is
        // dropped, so a repeated item replaces the old one instead of duplicating it.
        if (isMuted) {
            _mutedStatuses.value =
                listOf(story) + _mutedStatuses.value.filter { it.id != item.id }
        } else {
            _statuses.value =
                listOf(story) + _statuses.value.filter { it.id != item.id }
        }
        persistPrefs()
    }

    /** Remove a status story by id. */
    internal fun handleDeletedStatus(statusId: String, authorId: String) {
        _myStatuses.value = _myStatuses.value.filter { it.id != statusId }
        _statuses.value = _statuses.value.filter { it.id != statusId }
        _mutedStatuses.value = _mutedStatuses.value.filter { it.id != statusId }
        persistPrefs()
    }

    // ─── Status ───────────────────────────────────────────────────────────────

    /** Set whether the SIM is bound. */
    fun setSimBound(bound: Boolean) { _isSimBound.value = bound }

    /** Set the zero-data-loss protection flag. */
    fun toggleZeroDataLoss(enabled: Boolean) { _zeroDataLossProtection.value = enabled }

    // ─── SIM Verification ─────────────────────────────────────────────────────

    /** Result of a SIM number verification. */
    data class SimVerifyResult(
        val verified: Boolean,
        val message: String,
        val simSlot: Int = 1,
        val carrier: String = "",
        val phoneNumber: String = ""
    )

}
