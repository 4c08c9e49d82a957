package chat.nco.app.data.repository

import android.content.Context
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.CallRecord
import chat.nco.app.data.models.Channel
import chat.nco.app.data.models.ChannelPost
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.ChatWallpaperType
import chat.nco.app.data.models.Community
import chat.nco.app.data.models.LanguageCatalog
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.models.StoryType
import chat.nco.app.data.models.SupportedLanguage
import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.LocalNetworkTransport
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.data.security.SecureStorageManager
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file holds part 2 of the DemoDataRepository object. It covers screen security,
// the server base URL, and the startup routine that restores saved state and wires up
// the network clients. Members declared in other parts that this code uses:
//   fun persistPrefs(l: Long = 0L)
//   fun refreshGapporaContacts(s: String? = null)
//   fun updateBluetoothDiscovery()
//   fun refreshNearbyDevices()
//   fun refreshInvitations()
//   fun fetchServerCommunities(function: ((List<Community>) -> Unit)? = null)
//   fun detectRealSimsAndCountry(context: Context)
//   fun fetchServerConversations()
//   fun fetchServerChannels()
//   fun startBackgroundSync()
//   fun syncRegistrationWithBackend(context: Context? = null)
//   fun fetchServerStatuses()
object DemoDataRepository {

    /**
     * The in-memory flag changes first. Before initialize sets sharedPreferences, the change is
     * not persisted.
     */
    fun setScreenSecurityEnabled(enabled: Boolean) {
        _screenSecurityEnabled.value = enabled
        sharedPreferences?.edit()?.putBoolean("screen_security_enabled", enabled)?.apply()
    }

    /** Active backend base URL. Read-only. */
    val serverBaseUrl: StateFlow<String> = _serverBaseUrl.asStateFlow()

    /** Changes the backend address and re-registers against it. */
    fun setServerBaseUrl(url: String) {
        // A URL that sanitizes to blank is ignored and the current server stays active. Otherwise
        // the new value is persisted before the client switches to it, and registration then runs
        // against the new host.
        val clean = GapporaLiveClient.sanitizeServerUrl(url)
        if (clean.isBlank()) return
        _serverBaseUrl.value = clean
        persistPrefs()
        GapporaLiveClient.setServerBaseUrl(clean)
        // Re-register against the new host.
        syncRegistrationWithBackend()
    }

    fun initialize(context: Context) {
        appContext = context.applicationContext
        // sharedPreferences must be assigned before any safeGet call below, or every read returns
        // its default. Only the application context is kept, so no Activity outlives its screen.
        sharedPreferences = SecureStorageManager.getEncryptedPreferences(context)

        val isOnboarded = SecureStorageManager.safeGetBoolean(sharedPreferences, "is_onboarded", false)
        val myName = SecureStorageManager.safeGetString(sharedPreferences, "my_user_name", "") ?: ""
        val myPhone = SecureStorageManager.safeGetString(sharedPreferences, "my_phone_number", "") ?: ""
        val myBio = SecureStorageManager.safeGetString(sharedPreferences, "my_bio", "Jai Hind 🇮🇳 · Sovereign Private Messaging") ?: "Jai Hind 🇮🇳 · Sovereign Private Messaging"
        val myAvatar = SecureStorageManager.safeGetString(sharedPreferences, "my_avatar_uri", null)
        val myLanguage = SecureStorageManager.safeGetString(sharedPreferences, "my_language", "Hindi (हिन्दी)") ?: "Hindi (हिन्दी)"
        val themeModeStr = SecureStorageManager.safeGetString(sharedPreferences, "app_theme", "EMERALD_DARK") ?: "EMERALD_DARK"
        val wallpaperTypeStr = SecureStorageManager.safeGetString(sharedPreferences, "chat_wallpaper", "DOODLE") ?: "DOODLE"
        val customWallUri = SecureStorageManager.safeGetString(sharedPreferences, "custom_wallpaper_uri", null)

        val lockedChats: Set<String> = SecureStorageManager.safeGetStringSet(sharedPreferences, "locked_chats", emptySet()) ?: emptySet()
        val blockedContacts: Set<String> = SecureStorageManager.safeGetStringSet(sharedPreferences, "blocked_contacts", emptySet()) ?: emptySet()

        // Server backend address
        val savedServerUrl = SecureStorageManager.safeGetString(
            sharedPreferences, "server_base_url", "http://10.232.93.83:8080"
        ) ?: "http://10.232.93.83:8080"

        // Gappora backend identity
        val savedToken = SecureStorageManager.safeGetString(sharedPreferences, "gappora_access_token", "") ?: ""
        val savedUserId = SecureStorageManager.safeGetString(sharedPreferences, "gappora_user_id", "") ?: ""
        // Ids are generated once and written back straight away, so later launches reuse them. For
        // example, UUID 123e4567-e89b-12d3-a456-426614174000 gives "usr_123e4567e89b12d3": the
        // dashes are dropped and the first 16 hex chars kept.
        val generatedUserId = savedUserId.ifBlank { "usr_${UUID.randomUUID().toString().replace("-", "").take(16)}" }
        if (savedUserId.isBlank()) {
            sharedPreferences?.edit()?.putString("gappora_user_id", generatedUserId)?.apply()
        }
        val savedDeviceId = SecureStorageManager.safeGetString(sharedPreferences, "gappora_device_id", "") ?: ""
        val generatedDeviceId = savedDeviceId.ifBlank { "dev_${UUID.randomUUID().toString().replace("-", "").take(16)}" }
        if (savedDeviceId.isBlank()) {
            sharedPreferences?.edit()?.putString("gappora_device_id", generatedDeviceId)?.apply()
        }

        val isPhoneVerified = SecureStorageManager.safeGetBoolean(sharedPreferences, "is_phone_verified", false)
        val isScreenSecurityEnabled = SecureStorageManager.safeGetBoolean(sharedPreferences, "screen_security_enabled", true)
        val isTermsAccepted = SecureStorageManager.safeGetBoolean(sharedPreferences, "is_terms_accepted", false)
        val hasSeenFeatureIntroduction = SecureStorageManager.safeGetBoolean(sharedPreferences, "has_seen_feature_introduction", false)

        if (SecureStorageManager.wasVaultRecovered) {
            _toastMessage.value = "Local vault was safely recovered after an unexpected shutdown."
        }

        _isPhoneVerified.value = isPhoneVerified
        _screenSecurityEnabled.value = isScreenSecurityEnabled
        // A stored onboarded flag also counts as having accepted the terms.
        _isTermsAccepted.value = isTermsAccepted || isOnboarded
        // Being onboarded also needs a non-blank phone and verification. This line must run before
        // the next one, which reads the derived value.
        _isOnboarded.value = isOnboarded && myPhone.isNotBlank() && isPhoneVerified
        _hasSeenFeatureIntroduction.value = hasSeenFeatureIntroduction || _isOnboarded.value

        _myUserName.value = myName
        _myPhoneNumber.value = myPhone
        _myBio.value = myBio
        _myAvatarUri.value = myAvatar
        // Resolve language code, falling back to the default language
        val savedCode = SecureStorageManager.safeGetString(sharedPreferences, "my_language_code", null)
        val defaultLang: SupportedLanguage = LanguageCatalog.resolveDefaultLanguage()
        // A saved code wins over the catalog default. If the catalog does not know the code, the
        // label falls back to the stored my_language text.
        val code = savedCode ?: defaultLang.code
        _myLanguageCode.value = code
        _myLanguage.value = LanguageCatalog.findByCode(code)?.combinedLabel ?: myLanguage

        // An unknown or renamed enum name in storage falls back to the default instead of
        // throwing.
        _appTheme.value = try { AppThemeMode.valueOf(themeModeStr) } catch (e: Exception) { AppThemeMode.EMERALD_DARK }
        _chatWallpaper.value = try { ChatWallpaperType.valueOf(wallpaperTypeStr) } catch (e: Exception) { ChatWallpaperType.DOODLE }
        _customWallpaperUri.value = customWallUri
        _lockedChatIds.value = lockedChats
        _blockedContactIds.value = blockedContacts
        _serverBaseUrl.value = savedServerUrl

        // Restore persisted user country
        val savedCountry = SecureStorageManager.safeGetString(sharedPreferences, "my_country", "") ?: ""
        _myCountry.value = savedCountry

        // Restore soft-deleted chat IDs
        val savedDeleted: Set<String> = SecureStorageManager.safeGetStringSet(sharedPreferences, "deleted_chat_ids", emptySet()) ?: emptySet()
        _deletedChatIds.value = savedDeleted

        // Restore scroll positions
        try {
            val jsonStr = SecureStorageManager.safeGetString(sharedPreferences, "scroll_positions_json", null)
            if (!jsonStr.isNullOrBlank()) {
                val type = object : TypeToken<Map<String, Pair<String, Int>>>() {}.type
                val restored: Map<String, Pair<String, Int>> = gson.fromJson(jsonStr, type)
                // Gson can put nulls into non-null Kotlin types, so null entries are skipped.
                // Entries are merged into scrollPositions rather than replacing it.
                restored.forEach { (k, v) -> if (v != null) scrollPositions[k] = v }
            }
        } catch (_: Exception) {}

        // Restore call records
        try {
            val callJson = SecureStorageManager.safeGetString(sharedPreferences, "call_records_json", null)
            if (!callJson.isNullOrBlank()) {
                val type = object : TypeToken<List<CallRecord>>() {}.type
                val restored: List<CallRecord> = gson.fromJson(callJson, type)
                // Records without an id are dropped. For duplicate ids, the first one is kept.
                _callRecords.value = restored.filter { it.id != null }.distinctBy { it.id }
            }
        } catch (_: Exception) {}

        // Derive missing last-message timestamps from the latest stored message
        _chats.update { currentChats ->
            currentChats.map { chat ->
                if (chat.lastMessageTimestamp == 0L) {
                    val latestMsg = _messages.value[chat.id]?.lastOrNull()
                    val derivedTs = latestMsg?.timestampMs?.takeIf { it > 0L } ?: 0L
                    if (derivedTs > 0L) {
                        // The shown time is kept unless it is blank or the "Active" placeholder.
                        // Chats with no timestamped message keep 0.
                        chat.copy(
                            lastMessageTimestamp = derivedTs,
                            lastMessageTime = if (chat.lastMessageTime.isBlank() || chat.lastMessageTime == "Active")
                                formatDisplayTime(derivedTs) else chat.lastMessageTime
                        )
                    } else chat
                } else chat
            }
        }

        // Start Privacy preference from saved settings (defaults to discoverable)
        _privacyNearbyDiscovery.value = SecureStorageManager.safeGetBoolean(sharedPreferences, "privacy_nearby_discovery", true)

        // Restore persisted state
        val savedChatsJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_chats_json", null)
        val savedMessagesJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_messages_json", null)
        val savedStatusesJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_statuses_json", null)
        val savedMyStatusesJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_my_statuses_json", null)
        val savedCommunitiesJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_communities_json", null)
        val savedChannelsJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_channels_json", null)
        val savedChannelPostsJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_channel_posts_json", null)

        // Restore conversation list
        if (!savedChatsJson.isNullOrBlank()) {
            // Each restore block has its own catch. A corrupt blob leaves only that field as it
            // was, and the other blocks still run.
            try {
                val type = object : TypeToken<List<ChatSummary>>() {}.type
                val restoredChats: List<ChatSummary> = gson.fromJson(savedChatsJson, type)
                // An empty list never overwrites the in-memory chats. Entries missing an id or
                // title are dropped, and the first of any duplicate ids is kept.
                if (!restoredChats.isNullOrEmpty()) _chats.value = restoredChats.filter { it.id != null && it.title != null }.distinctBy { it.id }
            } catch (_: Throwable) {}
        }

        // Restore messages
        if (!savedMessagesJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<Map<String, List<ChatMessage>>>() {}.type
                val restoredMessages: Map<String, List<ChatMessage>> = gson.fromJson(savedMessagesJson, type)
                if (!restoredMessages.isNullOrEmpty()) {
                    _messages.value = restoredMessages.mapValues { entry ->
                        entry.value.filter { it != null && it.id != null && it.messageType != null && it.text != null }.map { msg ->
                            if (msg.messageType != MessageType.TEXT && (msg.text.startsWith("{\"v\":") || msg.text.length > 500)) {
                                // A non-text message whose text is longer than 500 chars, or
                                // starts like a {"v": envelope, is shown with its previewFor text
                                // instead of the raw payload.
                                msg.copy(
                                    text = previewFor(msg.messageType, "", msg.mediaName)
                                )
                            } else msg
                        }.distinctBy { it.id }
                    }
                }
            } catch (_: Throwable) {}
        }

        // Restore statuses / stories
        if (!savedStatusesJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<UserStatusStory>>() {}.type
                val restoredStatuses: List<UserStatusStory> = gson.fromJson(savedStatusesJson, type)
                if (!restoredStatuses.isNullOrEmpty()) _statuses.value = restoredStatuses
            } catch (_: Throwable) {}
        }

        // Restore personal status stories
        if (!savedMyStatusesJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<UserStatusStory>>() {}.type
                val restoredMyStatuses: List<UserStatusStory> = gson.fromJson(savedMyStatusesJson, type)
                if (!restoredMyStatuses.isNullOrEmpty()) _myStatuses.value = restoredMyStatuses
            } catch (_: Throwable) {}
        }

        // Restore communities
        if (!savedCommunitiesJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<Community>>() {}.type
                val restoredCommunities: List<Community> = gson.fromJson(savedCommunitiesJson, type)
                if (!restoredCommunities.isNullOrEmpty()) _communities.value = restoredCommunities
            } catch (_: Throwable) {}
        }

        // Restore channels
        if (!savedChannelsJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<Channel>>() {}.type
                val restoredChannels: List<Channel> = gson.fromJson(savedChannelsJson, type)
                if (!restoredChannels.isNullOrEmpty()) _channels.value = restoredChannels
            } catch (_: Throwable) {}
        }

        // Restore channel posts
        if (!savedChannelPostsJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<Map<String, List<ChannelPost>>>() {}.type
                val restoredChannelPosts: Map<String, List<ChannelPost>> = gson.fromJson(savedChannelPostsJson, type)
                if (!restoredChannelPosts.isNullOrEmpty()) _channelPosts.value = restoredChannelPosts
            } catch (_: Throwable) {}
        }

        // Restore SIM slots
        val savedSimSlotsJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_sim_slots_json", null)
        if (!savedSimSlotsJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<SimCardSlot>>() {}.type
                val restoredSimSlots: List<SimCardSlot> = gson.fromJson(savedSimSlotsJson, type)
                if (!restoredSimSlots.isNullOrEmpty()) _simSlots.value = restoredSimSlots
            } catch (_: Throwable) {}
        }

        // Detect SIM cards and country
        detectRealSimsAndCountry(context)

        // This must run after the chats are restored. The locked and blocked sets are the source
        // of truth and override any flags stored inside the chat JSON.
        _chats.value = _chats.value.map { chat ->
            chat.copy(isLocked = lockedChats.contains(chat.id), isBlocked = blockedContacts.contains(chat.id))
        }

        // Initialize locked chats
        LockedChatsManager.initialize(context)

        // Start local network transport
        LocalNetworkTransport.start(context, generatedUserId, myName.ifBlank { "Gappora User" }, myPhone)
        // Each frame is handled in a new main-thread coroutine. Any exception inside it, including
        // from substring, drops that frame silently.
        LocalNetworkTransport.setOnLocalMessageReceived { (fromPeerId, plaintext, messageId, timestamp) ->
            MainScope().launch {
                try {
                    // The privacy setting is checked per frame, so turning discovery off takes
                    // effect without unregistering the callback.
                    if (!_privacyNearbyDiscovery.value) return@launch
                    // Titles are rebuilt from the current chats on every frame, so renames apply
                    // straight away.
                    val cachedNames = mutableMapOf<String, String>()
                    for (chat in _chats.value) {
                        if (chat.id != null) {
                            val t = chat.title
                            if (t != null) cachedNames[chat.id] = t
                        }
                    }
                    val parts = plaintext.split(":")
                    var finalPlaintext = plaintext
                    // With no known chat title, the first four characters of the peer id are used.
                    // A peer id shorter than four characters makes substring throw.
                    var senderName = cachedNames[fromPeerId] ?: fromPeerId.substring(0, 4)

                    // Frames look like "name:TYPE:rest". For example, "Peer1:TEXT:hi:there" gives
                    // sender "Peer1" and text "TEXT:hi:there", because colons inside the body are
                    // rejoined. The embedded name is only used when the first part is "Incoming"
                    // or no chat title was found.
                    if (parts.size >= 3 && (parts[0] == "Incoming" || senderName == fromPeerId.substring(0, 4))) {
                        senderName = parts[0]
                        if (parts[1] == "TEXT") {
                            finalPlaintext = "TEXT:" + parts.drop(2).joinToString(":")
                        } else if (parts.size >= 4) {
                            finalPlaintext = "FILE:" + parts.drop(2).joinToString(":")
                        }
                    }

                    // The "bt_" prefix keeps local peers apart from server chat ids.
                    // forcePlaintext carries the body, and a blank messageId is passed as null.
                    receiveMessage(
                        senderId = "bt_$fromPeerId", senderUserId = fromPeerId, senderName = senderName,
                        isIncoming = true, ciphertextBase64 = "BT_LOCAL_FRAME", iv = "LOCAL_IV",
                        senderPublicKey = "LOCAL_PK",
                        messageId = messageId.ifBlank { null },
                        contentTimestampMs = timestamp,
                        forcePlaintext = finalPlaintext
                    )
                } catch (_: Exception) {}
            }
        }

        // Keep nearby discovery in step with the privacy setting
        CoroutineScope(Dispatchers.Main).launch {
            // A StateFlow emits its current value on collect, so discovery is applied once at
            // startup and then on every change.
            _privacyNearbyDiscovery.collect { updateBluetoothDiscovery() }
        }

        // Wire backend transport
        GapporaLiveClient.configure(savedServerUrl, savedToken, generatedUserId, generatedDeviceId)
        // A missing or non-positive server timestamp is replaced with the local receive time.
        GapporaLiveClient.setOnMessageReceived { (senderChatId, senderName, ciphertext, iv, senderPublicKey, messageId, messageTimestamp, wrappedKeysJson) ->
            receiveMessage(
                senderId = senderChatId, senderUserId = senderChatId, senderName = senderName,
                isIncoming = true, ciphertextBase64 = ciphertext, iv = iv,
                senderPublicKey = senderPublicKey, messageId = messageId,
                contentTimestampMs = if (messageTimestamp > 0L) messageTimestamp else System.currentTimeMillis(),
                wrappedKeysJson = wrappedKeysJson
            )
        }
        // Delivery receipts: update each message's status by its server id.
        GapporaLiveClient.setOnMessageStatusUpdate { messageIsid, status ->
            _messages.update { map ->
                var found = false
                // found lives inside the update lambda, so it starts from false if update retries.
                // When no message has this id, the original map is returned unchanged.
                val updated = map.mapValues { (_, list) ->
                    list.map { msg ->
                        if (msg.messageIsid == messageIsid) {
                            found = true
                            msg.copy(deliveryStatus = status)
                        } else msg
                    }
                }
                if (found) updated else map
            }
        }
        // Group events from the backend: 'added' inserts a new group into our joined list.
        GapporaLiveClient.setOnGroupEvent { event, payload ->
            if (event == "added") {
                val mapRaw = payload["group"]
                @Suppress("UNCHECKED_CAST")
                val g = mapRaw as? Map<String, Any> ?: return@setOnGroupEvent
                val isid = g["group_isid"]?.toString().orEmpty()
                if (isid.isBlank()) return@setOnGroupEvent
                val name = g["name"]?.toString().orEmpty()
                val icon = g["icon"]?.toString()
                val coAdmins = (g["coAdmins"] as? List<*>)?.map { it.toString() } ?: emptyList()
                MainScope().launch {
                    addOrUpdateOfficialGroup(
                        groupId = isid,
                        name = name,
                        icon = icon,
                        admins = emptyList(),
                        coAdmins = coAdmins
                    )
                }
            }
        }
        // Channel posts from the backend: apply each public-channel post live.
        GapporaLiveClient.setOnChannelPostReceived { (channelIsid, payload) ->
            if (channelIsid.isNotBlank()) {
                MainScope().launch {
                    consumeChannelPostFromWs(channelIsid, payload)
                }
            }
        }
        // Other people's status postings: surface as broadcast status rings.
        GapporaLiveClient.setOnStatusPosted { (subjectId, displayName, payload) ->
            if (subjectId.isBlank()) return@setOnStatusPosted
            // isid takes precedence over client_id, and media_key over media_id.
            val storyId = (payload["isid"] ?: payload["client_id"])?.toString().orEmpty()
            val caption = payload["text"]?.toString().orEmpty()
            val mediaKey = (payload["media_key"] ?: payload["media_id"])?.toString().orEmpty()
            val mediaUrl = if (mediaKey.isNotBlank()) {
                "${_serverBaseUrl.value.trimEnd('/')}/api/v1/media/by-key/$mediaKey"
            } else ""
            val createdAt = payload["created_at"]?.toString().orEmpty()
            // "stickers" are stickerId/quiz/poll entries; media stories carry media_key.
            val isSticker = mediaKey.isBlank() && (
                !payload["stickerId"]?.toString().isNullOrBlank() ||
                !payload["quiz"]?.toString().isNullOrBlank() ||
                !payload["poll"]?.toString().isNullOrBlank())
            // A media key always wins. A story is a sticker only when there is no media key and at
            // least one of stickerId, quiz or poll is present.
            val type = when {
                mediaKey.isNotBlank() -> StoryType.MEDIA
                isSticker -> StoryType.STICKER
                else -> StoryType.TEXT
            }
            val caption2 = if (isSticker && caption.isBlank()) {
                // A blank sticker caption falls back in this order: stickerId, the first 40 chars
                // of quiz, the first 40 chars of poll, then the literal label.
                payload["stickerId"]?.toString() ?: payload["quiz"]?.toString()?.take(40)
                    ?: payload["poll"]?.toString()?.take(40) ?: "✨ Sticker"
            } else caption
            MainScope().launch {
                _statuses.update { current ->
                    // Never duplicate a story we already render.
                    if (storyId.isNotBlank() && current.any { it.storyId == storyId }) {
                        return@update current
                    }
                    // De-dup by subject id.
                    if (current.any { it.name == subjectId }) return@update current
                    val story = UserStatusStory(
                        name = subjectId,
                        displayName = displayName,
                        storyId = storyId,
                        caption = caption2,
                        mediaUrl = mediaUrl,
                        type = type,
                        isViewed = false,
                        createdAtIso = createdAt,
                        originalCreatedAtIso = createdAt,
                        viewCount = 0
                    )
                    current + story
                }
                // Persisting after the update lets the ring survive a restart.
                persistPrefs()
            }
        }
        // Retract a deleted status from every client's ring.
        GapporaLiveClient.setOnStatusDeleted { subjectId, _ ->
            if (subjectId.isBlank()) return@setOnStatusDeleted
            MainScope().launch {
                // Every story of the subject is removed. The story id argument is ignored.
                _statuses.update { current -> current.filterNot { it.name == subjectId } }
                persistPrefs()
            }
        }
        // Handle an expired session.
        GapporaLiveClient.setOnAuthFailed {
            // Session expiry is handled on the main thread.
            MainScope().launch { handleSessionExpired() }
        }

        // With a saved session, start syncing and open the live socket;
        // otherwise only refresh nearby devices.
        if (savedToken.isNotBlank()) {
            // All of these calls need the saved token. Without one, only nearby devices are
            // refreshed, but registration below runs in both cases.
            startBackgroundSync()
            updateBluetoothDiscovery()

            GapporaLiveClient.connectWebSocket()
            fetchServerConversations()
            fetchServerChannels()
            fetchServerCommunities()
            // Load the server status feed.
            fetchServerStatuses()
            refreshInvitations()
            refreshGapporaContacts()
            refreshNearbyDevices()
        } else {
            refreshNearbyDevices()
        }

        // Register this account against the active server.
        syncRegistrationWithBackend(context)
    }

}
