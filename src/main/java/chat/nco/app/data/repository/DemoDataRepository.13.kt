package chat.nco.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.GapporaUserContact
import chat.nco.app.data.net.ServerStatusItem
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object DemoDataRepository {

    private var sharedPreferences: SharedPreferences? = null

    // Shared scope for background sync
    private val repoScope = CoroutineScope(Dispatchers.IO)

    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())

    private val _statuses = MutableStateFlow<List<UserStatusStory>>(emptyList())

    private val _myStatuses = MutableStateFlow<List<UserStatusStory>>(emptyList())

    private val _mutedStatuses = MutableStateFlow<List<UserStatusStory>>(emptyList())

    private val _statusPrivacy = MutableStateFlow(sharedPreferences?.getString("status_privacy", "contacts") ?: "contacts")

    private val _statusExcludedIds = MutableStateFlow(sharedPreferences?.getStringSet("status_excluded_ids", emptySet()) ?: emptySet())

    private val _statusIncludedIds = MutableStateFlow(sharedPreferences?.getStringSet("status_included_ids", emptySet()) ?: emptySet())

    private val _simSlots = MutableStateFlow(listOf(
        SimCardSlot(0, "Jio 5G", "Dual SIM 1", "9876543210", "#4CAF50"),
        SimCardSlot(1, "Airtel 4G", "Dual SIM 2", "9876543211", "#2196F3")
    ))

    private val _serverBaseUrl = MutableStateFlow(GapporaLiveClient.serverBaseUrl)

    private val _myUserName = MutableStateFlow(sharedPreferences?.getString("my_user_name", "Guest") ?: "Guest")

    private val _myPhoneNumber = MutableStateFlow(sharedPreferences?.getString("my_phone_number", "") ?: "")

    private val _myLanguageCode = MutableStateFlow(sharedPreferences?.getString("my_language_code", "en") ?: "en")

    private val _activeSimSlot = MutableStateFlow(if (sharedPreferences?.contains("active_sim_slot") == true) sharedPreferences!!.getInt("active_sim_slot", 1) else 1)

    private val _matchedContacts = MutableStateFlow<List<GapporaUserContact>>(emptyList())

    private var backgroundSyncJob: Job? = null

    /**
     * Reads the actual SIM card status via TelephonyManager and returns whether
     * the SIM selected in Settings is present and ready.
     */
    fun verifyLiveSim(context: android.content.Context): SimVerifyResult {
        // Permission is checked first so the user gets a clear message. A SecurityException that
        // still occurs is caught below.
        val hasPerm = androidx.core.content.ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_PHONE_STATE
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!hasPerm) {
            return SimVerifyResult(false, "Phone permission nahi mili. Permission allow karein.")
        }
        return try {
            val telephonyManager = context.getSystemService(android.content.Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
            // Safe casts mean a missing service gives null, which ends up as the "no active SIM"
            // result.
            val subscriptionManager = context.getSystemService("telephony_subscription_service") as? android.telephony.SubscriptionManager
            val activeSubs = subscriptionManager?.activeSubscriptionInfoList ?: emptyList()
            if (activeSubs.isEmpty()) {
                SimVerifyResult(false, "Koi active SIM nahi mila. SIM lagakar dobara try karein.")
            } else {
                // The active slot setting is 1-based and is clamped to the active subscription
                // list. For example, slot 2 with only one active SIM gives index 0, and slot 0
                // also gives index 0.
                val index = (_activeSimSlot.value - 1).coerceIn(0, activeSubs.size - 1)
                val sub = activeSubs[index]
                // The SIM state is read for the subscription's own slot index, which can differ
                // from its position in the active list.
                val simState = telephonyManager?.getSimState(sub.simSlotIndex)
                if (simState != android.telephony.TelephonyManager.SIM_STATE_READY) {
                    SimVerifyResult(false, "SIM ready nahi hai (state=$simState). SIM unlock/enable karein.")
                } else {
                    val carrier = (sub.carrierName?.toString()?.ifBlank { sub.displayName?.toString() } ?: "")
                    // This matches the list position against the configured slot's 0-based
                    // slotIndex.
                    val slotInfo = _simSlots.value.firstOrNull { it.slotIndex == index }
                    val fallbackPhone = _myPhoneNumber.value
                    // A blank or missing slot number falls back to the profile phone number.
                    val simPhone = slotInfo?.phoneNumber?.let { p -> p.ifBlank { fallbackPhone } } ?: fallbackPhone
                    // The slot is reported 1-based again, so it matches the setting.
                    SimVerifyResult(true, "SIM verified ✓", index + 1, carrier, simPhone)
                }
            }
        } catch (e: SecurityException) {
            SimVerifyResult(false, "SIM padhne ki permission nahi mili.")
        } catch (e: Exception) {
            SimVerifyResult(false, "SIM verify nahi ho paya: ${e.message}")
        }
    }

    /** Fetches the conversation list for the logged-in user from the backend. */
    fun fetchServerConversations() {
        GapporaLiveClient.fetchConversations(
            { result -> conversationsHandler(result) },
            { error -> conversationsErrorHandler(error) }
        )
    }

    /** Fetches channels from the backend when an access token is present. */
    fun fetchServerChannels() {
        // Without a token the call is skipped, not sent.
        if (GapporaLiveClient.accessToken.isBlank()) return
        GapporaLiveClient.fetchChannels { first, second -> channelsHandler(first, second) }
    }

    /** Starts the background sync job unless one is already running. */
    fun startBackgroundSync() {
        // This prevents a second concurrent sync loop. A finished or cancelled job can be
        // replaced.
        if (backgroundSyncJob?.isActive == true) return
        backgroundSyncJob = repoScope.launch { backgroundSyncBody() }
    }

    /**
     * Registers this device with the backend using the active SIM, the profile name
     * and a persisted device fingerprint.
     */
    fun syncRegistrationWithBackend(context: Context? = null) {
        // Require a logged-in phone number (skip if not registered yet)
        if (_myPhoneNumber.value.isBlank()) return
        // The setting is 1-based and slotIndex is 0-based, so setting 1 matches slotIndex 0.
        val activeSimSlot = _simSlots.value.firstOrNull { it.slotIndex == _activeSimSlot.value - 1 }
        // When no configured slot matches, the carrier name comes from the slot number alone.
        val simCarrier = activeSimSlot?.carrierName ?: if (_activeSimSlot.value == 1) "Jio 5G" else "Airtel 4G"
        
        // Get or generate a unique device fingerprint ID to identify this physical device/installation
        var deviceFingerprint = sharedPreferences?.getString("device_fingerprint", null)
        // The fingerprint is generated once and reused after that. Without preferences, each call
        // makes a new one.
        if (deviceFingerprint == null) {
            // The first 16 characters of the UUID include its first two hyphens: 8 hex, a hyphen,
            // 4 hex, a hyphen, then 2 hex.
            deviceFingerprint = "gappora-" + java.util.UUID.randomUUID().toString().take(16)
            sharedPreferences?.edit()?.putString("device_fingerprint", deviceFingerprint)?.apply()
        }

        GapporaLiveClient.registerDevice(
            serverUrl = _serverBaseUrl.value,
            displayName = if (_myUserName.value.isNotBlank()) _myUserName.value else "Gappora User",
            phoneNumber = _myPhoneNumber.value,
            simCarrier = simCarrier,
            simSlot = _activeSimSlot.value,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            androidVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            deviceFingerprint = deviceFingerprint,
            languageCode = _myLanguageCode.value,
            onSuccess = { first, second, third -> onDeviceRegistered(first, second, third) },
            onError = { error -> onDeviceRegistrationFailed(error) }
        )
    }

    /** Fetches active status stories from the backend when an access token is present. */
    fun fetchServerStatuses() {
        // Without a token the call is skipped, not sent.
        if (GapporaLiveClient.accessToken.isBlank()) return
        GapporaLiveClient.fetchStatuses(
            { first, second, third, fourth -> statusesHandler(first, second, third, fourth) },
            { error -> statusesErrorHandler(error) }
        )
    }

    /**
     * Converts a [ServerStatusItem] from the API into a [UserStatusStory] for the UI.
     *
     * - When [isMyStatus] is false, the display name comes from the matched contact's
     *   local name, then the server username, then [groupAuthor], then "User".
     * - The peer phone number comes from the matched contact or the chat list.
     */
    private fun mapServerStatus(
        item: ServerStatusItem,
        isMyStatus: Boolean,
        groupAuthor: String = "",
        isMuted: Boolean = false
    ): UserStatusStory {
        val contact = if (!isMyStatus) {
            _matchedContacts.value.firstOrNull { it.userId == item.userId }
        } else null

        val authorName = when {
            isMyStatus -> _myUserName.value
            else -> {
                // A blank local contact name is skipped in favour of the server username.
                contact?.localName?.takeIf { it.isNotBlank() }
                    ?: item.username.ifBlank { groupAuthor.ifBlank { "User" } }
            }
        }

        // Carry forward seen state from existing in-memory status
        val existing = (_statuses.value + _myStatuses.value + _mutedStatuses.value).find { it.id == item.id }
        // Seen state only moves one way. A story already marked seen in memory stays seen even if
        // the server reports it as not viewed.
        val isSeenState = item.hasViewed || existing?.isSeen == true

        val timeAgo = formatTimeAgo(item.createdAt)
        val expiresRemaining = formatExpiresRemaining(item.expiresAt)

        // Resolve media URL — rewrite relative /api/media/… paths to the full server URL
        val resolvedMediaUrl = if (item.mediaUrl.isNotBlank() && item.mediaUrl.startsWith("/api/media/")) {
            "${GapporaLiveClient.serverBaseUrl.trimEnd('/')}${item.mediaUrl}"
        } else item.mediaUrl

        return UserStatusStory(
            id = item.id,
            userId = item.userId,
            userName = item.username,
            localName = authorName,
            avatarUrl = null,
            contentType = if (item.contentType == "photo") "image" else item.contentType,
            text = item.caption,
            mediaUrl = resolvedMediaUrl.ifBlank { null },
            backgroundColorHex = item.backgroundColor,
            timeAgo = timeAgo,
            expiresAt = expiresRemaining,
            viewsCount = item.viewCount,
            isSeen = isSeenState,
            isMuted = isMuted,
            peerPhoneNumber = if (isMyStatus) _myPhoneNumber.value else contact?.phoneNumber ?: _chats.value.firstOrNull { it.peerUserId == item.userId }?.phoneNumber ?: ""
        )
    }

    /**
     * Formats an ISO-8601 UTC datetime string as a human-readable "time ago" string.
     * e.g. "1m ago", "3h ago", "Yesterday"
     */
    private fun formatTimeAgo(isoString: String): String {
        if (isoString.isBlank()) return "Just now"
        return try {
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // Fractional seconds, a trailing 'Z' and a '+' offset are cut off, and the rest is
            // read as UTC.
            val cleanedStr = isoString.substringBefore('.').substringBefore('Z').substringBefore('+')
            val date = fmt.parse(cleanedStr) ?: return "Just now"
            val durationMillis = System.currentTimeMillis() - date.time
            // A future timestamp gives negative minutes, which shows as "Just now".
            val mins = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(durationMillis)
            val hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(durationMillis)
            when {
                mins < 1L  -> "Just now"
                mins < 60L -> "${mins}m ago"
                // Values are truncated: 90 minutes gives "1h ago". Anything from 24 hours up shows
                // as "Yesterday".
                hours < 24L -> "${hours}h ago"
                else -> "Yesterday"
            }
        } catch (e: Exception) { "Today" }
    }

    /**
     * Formats remaining time until an ISO-8601 UTC datetime string as e.g. "expires in 12h" / "expires in 45m".
     */
    private fun formatExpiresRemaining(isoString: String): String {
        if (isoString.isBlank()) return "in 24 hours"
        return try {
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val cleanedStr = isoString.substringBefore('.').substringBefore('Z').substringBefore('+')
            val date = fmt.parse(cleanedStr) ?: return "in 24 hours"
            val durationMillis = date.time - System.currentTimeMillis()
            val mins = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(durationMillis)
            val hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(durationMillis)
            when {
                // The past-expiry check must come first, because negative hours and minutes would
                // otherwise fall through to "<1m".
                durationMillis <= 0L -> "Expired"
                // Values are truncated: 150 minutes left gives "expires in 2h".
                hours >= 1L -> "expires in ${hours}h"
                mins >= 1L -> "expires in ${mins}m"
                else -> "expires in <1m"
            }
        } catch (e: Exception) { "in 24 hours" }
    }

    /** Posts a status story using the current status privacy settings. */
    fun addStatusStory(
        caption: String,
        bgHex: String,
        contentType: String = "text",
        mediaUrl: String? = null
    ) {
        // The UI's "image" is sent to the server as "photo".
        val resolvedType = if (contentType == "image") "photo" else contentType
        // Privacy settings are captured before launching, so a later change does not affect this
        // post.
        val priv = _statusPrivacy.value
        // Each ID list is sent only in its matching privacy mode and is null otherwise.
        val excluded = if (priv == "contacts_except") _statusExcludedIds.value.toList() else null
        val included = if (priv == "only_share_with") _statusIncludedIds.value.toList() else null
        // Each post runs in its own new scope, separate from repoScope.
        CoroutineScope(Dispatchers.IO).launch {
            addStatusStoryBody(mediaUrl, contentType, resolvedType, caption, bgHex, priv, excluded, included)
        }
    }

    /**
     * Suspend helper — uploads bytes to the backend media endpoint.
     * Returns a Pair of media type and URL; throws an Exception if the upload fails.
     */
    private suspend fun uploadMediaSync(bytes: ByteArray, fileName: String, mimeType: String): Pair<String, String> {
        // This suspends until exactly one callback fires. The error string is wrapped in an
        // Exception and thrown at the caller.
        return kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            GapporaLiveClient.uploadStatusMedia(
                bytes, fileName, mimeType,
                { type, url -> cont.resume(Pair(type, url)) },
                { error -> cont.resumeWithException(Exception(error)) }
            )
        }
    }

}
