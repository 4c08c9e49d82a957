package chat.nco.app.data.repository

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.CallRecord
import chat.nco.app.data.models.Channel
import chat.nco.app.data.models.ChannelPost
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.ChatWallpaperType
import chat.nco.app.data.models.Community
import chat.nco.app.data.models.CountryCatalog
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.models.LanguageCatalog
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.models.QuotedMessage
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.models.SupportedLanguage
import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.data.net.ConnectionStatus
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.GapporaUserContact
import chat.nco.app.data.net.GroupDetails
import chat.nco.app.data.net.LocalNetworkTransport
import chat.nco.app.data.net.MessageTranslator
import chat.nco.app.data.net.NearbyBleDiscovery
import chat.nco.app.data.net.NearbyPeerDevice
import chat.nco.app.data.net.PendingInvitation
import chat.nco.app.data.net.ServerStatusItem
import chat.nco.app.data.net.ServerStatusViewer
import chat.nco.app.data.net.WireMessage
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.data.security.SecureStorageManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * A process-wide singleton: all screens share these flows, and their state lasts for the life of
 * the process.
 *
 * Demo data and local-first chat state.
 *
 * Single in-memory store exposed as StateFlows, so every collector sees one shared copy of chats,
 * messages, profile and discovery state.
 */
object DemoDataRepository {
    
    /**
     * Shared scope for network-side and background work. Launches run on the IO pool unless the
     * caller names another dispatcher, as the bot reply and the direct-chat result do with
     * Dispatchers.Main.
     */
    internal val repoScope = CoroutineScope(Dispatchers.IO)

    // --- PERSISTENCE ENGINE ---
    // All saves run on a dedicated single-thread daemon executor, off the UI thread.
    private val persistenceExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nco-persistence").apply { isDaemon = true }
    }
    /**
     * The executor has one thread, so two disk writes never overlap and each one sees the flows as
     * they are when it starts.
     */
    private val persistenceDispatcher = persistenceExecutor.asCoroutineDispatcher()
    /**
     * SupervisorJob stops one failed write from cancelling the scope, so later persistPrefs calls
     * can still schedule saves.
     */
    private val persistenceScope = CoroutineScope(persistenceDispatcher + SupervisorJob())
    /**
     * The save that is currently waiting out its debounce delay. persistPrefs cancels it and
     * replaces it, so a burst of changes ends in one write.
     */
    private var pendingPersistJob: Job? = null

    // --- BACKGROUND NETWORK SYNC ---
    private var backgroundSyncJob: Job? = null

    /**
     * One Gson instance serves every save and restore. TypeToken subclasses supply the generic
     * list and map types that Gson cannot infer from a Class alone.
     */
    private val gson = Gson()
    /**
     * Application context kept by initialize. Location sharing, Bluetooth discovery and transport
     * restarts check it and return early while it is null.
     */
    private var appContext: Context? = null
    /**
     * Encrypted preferences from SecureStorageManager. Every `?.edit()` write in this object is
     * skipped while this is null, that is, before initialize.
     */
    private var sharedPreferences: SharedPreferences? = null

    // --- LOCAL SOCIAL CHATS (conversations between users) ---
    internal val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())
    /**
     * Public read-only view. The underscore flows are internal, so other code in the same module,
     * such as the incoming-message handlers, can write them directly.
     */
    val chats: StateFlow<List<ChatSummary>> = _chats.asStateFlow()

    // --- TEMPORAL STATUS STORIES ---
    internal val _statuses = MutableStateFlow<List<UserStatusStory>>(emptyList())
    /**
     * Stories from other users that are not muted. The seed data puts one welcome story here, and
     * initialize replaces it with the saved list when that list is not empty.
     */
    val statuses: StateFlow<List<UserStatusStory>> = _statuses.asStateFlow()

    internal val _myStatuses = MutableStateFlow<List<UserStatusStory>>(emptyList())
    /**
     * The user's own stories. They are kept apart from _statuses so the status screen can show
     * them separately, and deleteStatusStory and handleDeletedStatus remove from both.
     */
    val myStatuses: StateFlow<List<UserStatusStory>> = _myStatuses.asStateFlow()

    // --- MUTED STATUSES ---
    internal val _mutedStatuses = MutableStateFlow<List<UserStatusStory>>(emptyList())
    /**
     * muteContactStatus moves every story of an author out of _statuses into this list, and
     * unmuteContactStatus moves them back. handleIncomingStatus picks the list by whether that
     * author already has a muted story.
     */
    val mutedStatuses: StateFlow<List<UserStatusStory>> = _mutedStatuses.asStateFlow()

    // --- ADVANCED STATUS PRIVACY SETTINGS ---
    private val _statusPrivacy = MutableStateFlow("all_contacts")
    /**
     * Scope string for new stories. addStatusStory acts on "contacts_except" and "only_share_with"
     * and otherwise sends no id lists. setStatusPrivacy is the only writer, and performDiskPersist
     * does not save it, so it starts as "all_contacts" on each launch.
     */
    val statusPrivacy: StateFlow<String> = _statusPrivacy.asStateFlow()

    private val _statusExcludedIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Chat ids picked in the status privacy screen. addStatusStory sends them, as peer user ids,
     * only when the scope is "contacts_except".
     */
    val statusExcludedIds: StateFlow<Set<String>> = _statusExcludedIds.asStateFlow()

    private val _statusIncludedIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Chat ids that addStatusStory sends, as peer user ids, only when the scope is
     * "only_share_with".
     */
    val statusIncludedIds: StateFlow<Set<String>> = _statusIncludedIds.asStateFlow()

    // --- MESSAGES per chat thread ---
    internal val _messages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    /**
     * Map from conversation id to its messages in arrival order. Writers replace the whole map so
     * collectors see a new value, and code throughout treats the last element as the chat's newest
     * message.
     */
    val messages: StateFlow<Map<String, List<ChatMessage>>> = _messages.asStateFlow()

    // --- SOVEREIGN COMMUNITY MANAGEMENT (Groups/Communities) ---
    internal val _communities = MutableStateFlow<List<Community>>(emptyList())
    /**
     * Communities. Each one points at an announcements chat id and a list of group chat ids, and
     * those chats live in _chats.
     */
    val communities: StateFlow<List<Community>> = _communities.asStateFlow()

    // --- SOVEREIGN CHANNELS & BROADCASTING ---
    internal val _channels = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Channel summaries. createChannel and toggleFollowChannel change them locally first, and
     * server fetches and post handlers update lastPostText and lastPostTime.
     */
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    internal val _channelPosts = MutableStateFlow<Map<String, List<ChannelPost>>>(emptyMap())
    /**
     * Posts keyed by channel id. handleIncomingChannelPost appends one post at a time, while
     * fetchChannelPosts replaces a channel's whole list.
     */
    val channelPosts: StateFlow<Map<String, List<ChannelPost>>> = _channelPosts.asStateFlow()

    // --- MULTI-PROFILE SIM CARD SLOTS & TOGGLES ---
    private val _simSlots = MutableStateFlow<List<SimCardSlot>>(emptyList())
    /**
     * Entries carry a zero-based slotIndex while _activeSimSlot counts from 1, so every lookup
     * compares slotIndex with activeSimSlot minus 1.
     */
    val simSlots: StateFlow<List<SimCardSlot>> = _simSlots.asStateFlow()

    private val _isSimBound = MutableStateFlow(true)
    /**
     * Held in memory only, so it starts as true on every launch. setSimBound is its only writer.
     */
    val isSimBound: StateFlow<Boolean> = _isSimBound.asStateFlow()

    private val _zeroDataLossProtection = MutableStateFlow(true)
    /**
     * Held in memory only, like _isSimBound. toggleZeroDataLoss sets it to the value passed rather
     * than flipping it.
     */
    val zeroDataLossProtection: StateFlow<Boolean> = _zeroDataLossProtection.asStateFlow()

    // --- APP THEME & CUSTOM WALLPAPERS ---
    private val _appTheme = MutableStateFlow(AppThemeMode.EMERALD_DARK)
    /**
     * Saved by its enum name. initialize falls back to EMERALD_DARK when the saved name is not a
     * member of AppThemeMode.
     */
    val appTheme: StateFlow<AppThemeMode> = _appTheme.asStateFlow()

    private val _chatWallpaper = MutableStateFlow(ChatWallpaperType.DOODLE)
    /**
     * Saved by its enum name. initialize falls back to DOODLE when the saved name is not a member
     * of ChatWallpaperType.
     */
    val chatWallpaper: StateFlow<ChatWallpaperType> = _chatWallpaper.asStateFlow()

    private val _customWallpaperUri = MutableStateFlow<String?>(null)
    /**
     * Kept separately from the wallpaper type. Switching the type without a new URI leaves this
     * value as it was.
     */
    val customWallpaperUri: StateFlow<String?> = _customWallpaperUri.asStateFlow()

    // --- CHAT LOCKS & BLOCKED CONTACTS ---
    private val _lockedChatIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * The list that decides which chats are locked. ChatSummary.isLocked copies it, and
     * toggleLockChats and initialize rewrite that flag from this set.
     */
    val lockedChatIds: StateFlow<Set<String>> = _lockedChatIds.asStateFlow()

    private val _blockedContactIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds chat ids, not user ids. toggleBlockContact turns the chat id into the chat's
     * peerUserId before telling the backend.
     */
    val blockedContactIds: StateFlow<Set<String>> = _blockedContactIds.asStateFlow()

    // --- ONBOARDING & LEGAL ---
    private val _isPhoneVerified = MutableStateFlow(false)
    /**
     * Set only by a successful verifyOtp, and cleared by handleSessionExpired. initialize requires
     * it, together with a phone number, before it restores _isOnboarded.
     */
    val isPhoneVerified: StateFlow<Boolean> = _isPhoneVerified.asStateFlow()

    private val _isTermsAccepted = MutableStateFlow(false)
    /**
     * initialize also treats the terms as accepted when the user is already onboarded, even if
     * this flag was never written.
     */
    val isTermsAccepted: StateFlow<Boolean> = _isTermsAccepted.asStateFlow()

    /**
     * Sets the terms flag and saves it straight away.
     */
    fun acceptTerms() {
        _isTermsAccepted.value = true
        // Written at once instead of through the debounced persistPrefs. performDiskPersist writes
        // the same key from the flow, so both paths store the same value.
        sharedPreferences?.edit()?.putBoolean("is_terms_accepted", true)?.apply()
    }

    private val _hasSeenFeatureIntroduction = MutableStateFlow(false)
    /**
     * Read by the UI to decide whether to show the feature introduction. initialize also counts it
     * as seen for an onboarded user.
     */
    val hasSeenFeatureIntroduction: StateFlow<Boolean> = _hasSeenFeatureIntroduction.asStateFlow()

    fun markFeatureIntroductionSeen() {
        _hasSeenFeatureIntroduction.value = true
        // Written straight away, the same way as the terms flag.
        sharedPreferences?.edit()?.putBoolean("has_seen_feature_introduction", true)?.apply()
    }

    /**
     * Clears the flag so the introduction shows again.
     */
    fun resetFeatureIntroductionSeen() {
        _hasSeenFeatureIntroduction.value = false
        // Stores false right away so the introduction also shows after a restart.
        sharedPreferences?.edit()?.putBoolean("has_seen_feature_introduction", false)?.apply()
    }

    // --- SCREEN SECURITY ---
    private val _screenSecurityEnabled = MutableStateFlow(true)
    /**
     * Defaults to true. initialize restores it from "screen_security_enabled", which both this
     * setter and performDiskPersist write.
     */
    val screenSecurityEnabled: StateFlow<Boolean> = _screenSecurityEnabled.asStateFlow()

    // --- SERVER URL ---
    private val _serverBaseUrl = MutableStateFlow("http://10.232.93.83:8080")
    /** Active backend base URL. Read-only. */
    val serverBaseUrl: StateFlow<String> = _serverBaseUrl.asStateFlow()

    // Runs between the flows above and the ones below, as the declaration order dictates.
    init {
        // loadInitialData only writes flows declared above this block. A flow declared below would
        // still be null at this point, and touching it would fail the object's initialisation.
        loadInitialData()
    }

    // --- TOAST MESSAGE ---
    /** Ephemeral one-shot messages for the UI to consume and dismiss. */
    internal val _toastMessage = MutableStateFlow<String?>(null)
    /**
     * Holds one message at a time. A newer postToast overwrites one the UI has not shown yet, and
     * consumeToast clears it.
     */
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    // --- IN-FLIGHT OPERATION KEYS ---
    /** Ids of messages currently being transmitted, so a message is never sent twice at once. */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    // --- MEDIA UPLOAD CACHE: original file path -> uploaded URL (avoids re-uploading) ---
    private val uploadedMediaCache = ConcurrentHashMap<String, String>()

    // --- LIVE LOCATION JOBS: active live-location coroutines ---
    internal val liveLocationJobs = ConcurrentHashMap<String, Job>()

    // --- LOCAL-ONLY CHAT DELETION: deleted chat IDs ---
    internal val _deletedChatIds = MutableStateFlow<Set<String>>(emptySet())

    // --- PER-CHAT SCROLL POSITION ---
    // Key: chatId, Value: (first visible message id, scroll offset)
    private val scrollPositions = ConcurrentHashMap<String, Pair<String, Int>>()

    // --- CALL RECORDS: call history ---
    private val _callRecords = MutableStateFlow<List<CallRecord>>(emptyList())
    /**
     * Newest first and capped at 200 by addCallRecord. It is saved under its own key by the
     * call-record methods, not by performDiskPersist.
     */
    val callRecords: StateFlow<List<CallRecord>> = _callRecords.asStateFlow()

    // --- ONBOARDING: has the user completed profile setup? ---
    private val _isOnboarded = MutableStateFlow(false)
    /**
     * initialize sets it only when the saved flag, a non-blank phone and phone verification all
     * hold. completeOnboarding sets it to true and handleSessionExpired sets it to false.
     */
    val isOnboarded: StateFlow<Boolean> = _isOnboarded.asStateFlow()

    // --- USER PROFILE ---
    internal val _myUserName = MutableStateFlow("")
    /**
     * Profile name. It is also sent as the sender name in local Wi-Fi envelopes and used as the
     * username when registering.
     */
    val myUserName: StateFlow<String> = _myUserName.asStateFlow()

    private val _myPhoneNumber = MutableStateFlow("")
    /**
     * Phone number used for registration and local peer matching. Several SIM methods fill it from
     * a slot's number when it is blank.
     */
    val myPhoneNumber: StateFlow<String> = _myPhoneNumber.asStateFlow()

    private val _myAvatarUri = MutableStateFlow<String?>(null)
    /**
     * Null means no avatar. updateProfile ignores a null argument, so removing the avatar goes
     * through removeAvatar.
     */
    val myAvatarUri: StateFlow<String?> = _myAvatarUri.asStateFlow()

    private val _myBio = MutableStateFlow("Jai Hind 🇮🇳 · Sovereign Private Messaging")
    /**
     * Bio text. updateProfile ignores a blank bio, so it cannot be cleared to empty through that
     * method.
     */
    val myBio: StateFlow<String> = _myBio.asStateFlow()

    private val _myLanguageCode = MutableStateFlow<String>(LanguageCatalog.resolveDefaultLanguage().code)
    /**
     * The initial value is LanguageCatalog's default. initialize replaces it with the saved code,
     * and that code decides the label shown.
     */
    val myLanguageCode: StateFlow<String> = _myLanguageCode.asStateFlow()

    private val _myLanguage = MutableStateFlow<String>(LanguageCatalog.resolveDefaultLanguage().combinedLabel)
    /**
     * Display label for the language. initialize rebuilds it from the code when LanguageCatalog
     * knows the code.
     */
    val myLanguage: StateFlow<String> = _myLanguage.asStateFlow()

    /** Receive-side live translation toggle. */
    private val _autoTranslate = MutableStateFlow(true)
    /**
     * applyIncoming reads this before it asks MessageTranslator to translate an incoming text
     * message.
     */
    val autoTranslate: StateFlow<Boolean> = _autoTranslate.asStateFlow()

    // --- PRIVACY PROTOCOL CONFIGURATION ---
    private val _privacyPresence = MutableStateFlow(false)
    /**
     * Saved and restored like the other privacy flags. Nothing else in this object reads it.
     */
    val privacyPresence: StateFlow<Boolean> = _privacyPresence.asStateFlow()

    private val _privacyMeshRelay = MutableStateFlow(true)
    /**
     * Saved and restored with the other privacy flags, defaulting to true.
     */
    val privacyMeshRelay: StateFlow<Boolean> = _privacyMeshRelay.asStateFlow()

    // Whether other clients can see this device in the nearby discovery list. On by default.
    private val _privacyNearbyDiscovery = MutableStateFlow(true)
    /**
     * initialize collects this flow and calls updateBluetoothDiscovery for each value, so changing
     * it starts or stops Bluetooth scanning.
     */
    val privacyNearbyDiscovery: StateFlow<Boolean> = _privacyNearbyDiscovery.asStateFlow()

    private val _privacyGroupInvites = MutableStateFlow(false)
    /**
     * Saved and restored with the other privacy flags, defaulting to false.
     */
    val privacyGroupInvites: StateFlow<Boolean> = _privacyGroupInvites.asStateFlow()

    private val _privacyReadReceipts = MutableStateFlow(true)
    /**
     * markConversationRead sends "read" acknowledgements only while this is true.
     */
    val privacyReadReceipts: StateFlow<Boolean> = _privacyReadReceipts.asStateFlow()

    // --- SIM SLOT TRACKING ---
    private val _activeSimSlot = MutableStateFlow(1) // Default to Slot 1
    /**
     * One-based slot number. It is saved as a string and parsed back with toIntOrNull, falling
     * back to 1.
     */
    val activeSimSlot: StateFlow<Int> = _activeSimSlot.asStateFlow()

    // --- INVITATIONS, NEARBY DEVICES & DIRECTORY ---
    internal val _pendingInvitations = MutableStateFlow<List<PendingInvitation>>(emptyList())
    /**
     * Invitations from the server. retryPendingMessages skips conversations whose chat has
     * invitationStatus "pending" or "declined".
     */
    val pendingInvitations: StateFlow<List<PendingInvitation>> = _pendingInvitations.asStateFlow()

    internal val _nearbyDevices = MutableStateFlow<List<NearbyPeerDevice>>(emptyList())
    /**
     * Local Wi-Fi peers and server results are merged here by user id. refreshNearbyDevices puts
     * local peers first.
     */
    val nearbyDevices: StateFlow<List<NearbyPeerDevice>> = _nearbyDevices.asStateFlow()

    internal val _gapporaDirectoryContacts = MutableStateFlow<List<GapporaUserContact>>(emptyList())
    /**
     * Directory users from searchUsers. isContactSaved and resolveUserIds also consult this list.
     */
    val gapporaDirectoryContacts: StateFlow<List<GapporaUserContact>> = _gapporaDirectoryContacts.asStateFlow()

    // BLE scanner availability.
    private val _bluetoothNearbyState = MutableStateFlow(NearbyBleDiscovery.Availability.UNSUPPORTED)
    /**
     * Starts as UNSUPPORTED until updateBluetoothDiscovery stores the result of starting or
     * stopping the scanner.
     */
    val bluetoothNearbyState: StateFlow<NearbyBleDiscovery.Availability> = _bluetoothNearbyState.asStateFlow()

    // Status message of the background profile sync.
    internal val _profileSyncMessage = MutableStateFlow<String?>(null)
    /**
     * Message left by the profile sync handler. The UI clears it with consumeProfileSyncMessage.
     */
    val profileSyncMessage: StateFlow<String?> = _profileSyncMessage.asStateFlow()

    // --- COUNTRY ---
    private val _myCountry = MutableStateFlow("")
    /**
     * Saved only by setMyCountry under "my_country"; performDiskPersist does not write it.
     */
    val myCountry: StateFlow<String> = _myCountry.asStateFlow()

    // --- LOCAL-TO-BACKEND NUMBER MATCH RESULTS: users whose numbers appear in the
    // device address book.
    private val _matchedContacts = MutableStateFlow<List<GapporaUserContact>>(emptyList())
    /**
     * Server users whose numbers match the address book. isContactSaved, resolveUserIds and
     * mapServerStatus read it.
     */
    val matchedContacts: StateFlow<List<GapporaUserContact>> = _matchedContacts.asStateFlow()

    // Last-10-digits -> on-device display name.
    private var localContactsByLast10: Map<String, String> = emptyMap()

    // Screen security, the server base URL, and the startup routine that restores saved state and
    // wires up the network clients.
    fun setScreenSecurityEnabled(enabled: Boolean) {
        // Updates the flag before saving so collectors react at once.
        _screenSecurityEnabled.value = enabled
        // Saved directly as well as in performDiskPersist, so the value outlives a process death
        // during the debounce.
        sharedPreferences?.edit()?.putBoolean("screen_security_enabled", enabled)?.apply()
    }


    /** Changes the backend address and re-registers against it. */
    fun setServerBaseUrl(url: String) {
        // sanitizeServerUrl may return a blank string, and a blank result leaves the current URL
        // unchanged.
        val clean = GapporaLiveClient.sanitizeServerUrl(url)
        if (clean.isBlank()) return
        // The flow is updated first so the persistPrefs write that follows stores the new URL.
        _serverBaseUrl.value = clean
        persistPrefs()
        // The client is pointed at the new host before re-registering. registerDevice is given
        // _serverBaseUrl, which now holds the same value.
        GapporaLiveClient.serverBaseUrl = clean
        // Re-register against the new host.
        syncRegistrationWithBackend()
    }

    fun initialize(context: Context) {
        // Keeps the application context rather than the one passed in, so this process-wide object
        // does not hold on to an Activity.
        appContext = context.applicationContext
        // All the reads below go through SecureStorageManager's safeGet helpers with explicit
        // defaults. The `?:` fallbacks repeat those defaults because the String variants return a
        // nullable value.
        sharedPreferences = SecureStorageManager.getEncryptedPreferences(context)

        // The raw saved flag. The onboarding state shown to the UI is combined with the phone
        // number and the verification further down.
        val isOnboarded = SecureStorageManager.safeGetBoolean(sharedPreferences, "is_onboarded", false)
        val myName = SecureStorageManager.safeGetString(sharedPreferences, "my_user_name", "") ?: ""
        val myPhone = SecureStorageManager.safeGetString(sharedPreferences, "my_phone_number", "") ?: ""
        // The fallback bio equals the flow's initial value, so a missing key and a fresh install
        // show the same text.
        val myBio = SecureStorageManager.safeGetString(sharedPreferences, "my_bio", "Jai Hind 🇮🇳 · Sovereign Private Messaging") ?: "Jai Hind 🇮🇳 · Sovereign Private Messaging"
        val myAvatar = SecureStorageManager.safeGetString(sharedPreferences, "my_avatar_uri", null)
        // The saved label is used only when LanguageCatalog does not know the saved code.
        val myLanguage = SecureStorageManager.safeGetString(sharedPreferences, "my_language", "Hindi (हिन्दी)") ?: "Hindi (हिन्दी)"
        // Enum names are read as strings and converted with valueOf further down, where an unknown
        // name falls back to the default.
        val themeModeStr = SecureStorageManager.safeGetString(sharedPreferences, "app_theme", "EMERALD_DARK") ?: "EMERALD_DARK"
        val wallpaperTypeStr = SecureStorageManager.safeGetString(sharedPreferences, "chat_wallpaper", "DOODLE") ?: "DOODLE"
        val customWallUri = SecureStorageManager.safeGetString(sharedPreferences, "custom_wallpaper_uri", null)

        // Locked and blocked chat ids are string sets. They are applied to the restored chats once
        // all the chats are loaded.
        val lockedChats: Set<String> = SecureStorageManager.safeGetStringSet(sharedPreferences, "locked_chats", emptySet()) ?: emptySet()
        val blockedContacts: Set<String> = SecureStorageManager.safeGetStringSet(sharedPreferences, "blocked_contacts", emptySet()) ?: emptySet()

        // Server backend address
        val savedServerUrl = SecureStorageManager.safeGetString(
            sharedPreferences, "server_base_url", "http://10.232.93.83:8080"
        ) ?: "http://10.232.93.83:8080"

        // Gappora backend identity
        val savedToken = SecureStorageManager.safeGetString(sharedPreferences, "gappora_access_token", "") ?: ""
        // The user and device ids must stay the same across launches, because peers and the server
        // know this install by them.
        val savedUserId = SecureStorageManager.safeGetString(sharedPreferences, "gappora_user_id", "") ?: ""
        // A missing id is generated once: "usr_" plus the first 16 hex characters of a random UUID
        // with its dashes removed. A UUID has 32 hex digits, so this keeps half of them.
        val generatedUserId = savedUserId.ifBlank { "usr_${UUID.randomUUID().toString().replace("-", "").take(16)}" }
        if (savedUserId.isBlank()) {
            // Saved at once so the same id is reused on the next launch, even if no full save
            // happens first.
            sharedPreferences?.edit()?.putString("gappora_user_id", generatedUserId)?.apply()
        }
        val savedDeviceId = SecureStorageManager.safeGetString(sharedPreferences, "gappora_device_id", "") ?: ""
        // Generated the same way as the user id but with a "dev_" prefix, and saved on the next
        // line.
        val generatedDeviceId = savedDeviceId.ifBlank { "dev_${UUID.randomUUID().toString().replace("-", "").take(16)}" }
        if (savedDeviceId.isBlank()) {
            sharedPreferences?.edit()?.putString("gappora_device_id", generatedDeviceId)?.apply()
        }

        // These flags are read before any flow is set, and the flows are then assigned together
        // below.
        val isPhoneVerified = SecureStorageManager.safeGetBoolean(sharedPreferences, "is_phone_verified", false)
        val isScreenSecurityEnabled = SecureStorageManager.safeGetBoolean(sharedPreferences, "screen_security_enabled", true)
        val isTermsAccepted = SecureStorageManager.safeGetBoolean(sharedPreferences, "is_terms_accepted", false)
        val hasSeenFeatureIntroduction = SecureStorageManager.safeGetBoolean(sharedPreferences, "has_seen_feature_introduction", false)

        // The flag is read after the preferences were opened, which is where SecureStorageManager
        // sets it.
        if (SecureStorageManager.wasVaultRecovered) {
            _toastMessage.value = "Local vault was safely recovered after an unexpected shutdown."
        }

        _isPhoneVerified.value = isPhoneVerified
        _screenSecurityEnabled.value = isScreenSecurityEnabled
        // An onboarded user counts as having accepted the terms even if that flag was never
        // written.
        _isTermsAccepted.value = isTermsAccepted || isOnboarded
        // All three conditions must hold. For example, is_onboarded true with is_phone_verified
        // false sends the user through onboarding again.
        _isOnboarded.value = isOnboarded && myPhone.isNotBlank() && isPhoneVerified
        // Reads the onboarding value that was just computed, so this line has to stay after the
        // one above.
        _hasSeenFeatureIntroduction.value = hasSeenFeatureIntroduction || _isOnboarded.value

        _myUserName.value = myName
        _myPhoneNumber.value = myPhone
        _myBio.value = myBio
        _myAvatarUri.value = myAvatar
        // Resolve language code, falling back to the default language
        val savedCode = SecureStorageManager.safeGetString(sharedPreferences, "my_language_code", null)
        val defaultLang: SupportedLanguage = LanguageCatalog.resolveDefaultLanguage()
        // Without a saved code the default language's code is used, and its label follows from it.
        val code = savedCode ?: defaultLang.code
        _myLanguageCode.value = code
        // The code wins over the label. The label is looked up from the code, and the saved label
        // is used only for a code LanguageCatalog does not know.
        _myLanguage.value = LanguageCatalog.findByCode(code)?.combinedLabel ?: myLanguage

        // valueOf throws for a name that is not in the enum, so an unknown saved theme falls back
        // to EMERALD_DARK instead of failing startup.
        _appTheme.value = try { AppThemeMode.valueOf(themeModeStr) } catch (e: Exception) { AppThemeMode.EMERALD_DARK }
        _chatWallpaper.value = try { ChatWallpaperType.valueOf(wallpaperTypeStr) } catch (e: Exception) { ChatWallpaperType.DOODLE }
        _customWallpaperUri.value = customWallUri
        _lockedChatIds.value = lockedChats
        _blockedContactIds.value = blockedContacts
        // Only the flow is set here. The client receives the same URL through configure further
        // down.
        _serverBaseUrl.value = savedServerUrl

        // Restore persisted user country
        val savedCountry = SecureStorageManager.safeGetString(sharedPreferences, "my_country", "") ?: ""
        // A blank string means no country has been chosen.
        _myCountry.value = savedCountry

        // Restore soft-deleted chat IDs
        val savedDeleted: Set<String> = SecureStorageManager.safeGetStringSet(sharedPreferences, "deleted_chat_ids", emptySet()) ?: emptySet()
        // Restored before the chat restore further down. The soft-deleted ids are kept so incoming
        // messages can reopen those chats.
        _deletedChatIds.value = savedDeleted

        // Restore scroll positions
        try {
            // Scroll positions are saved as one JSON map by saveScrollPosition and
            // clearScrollPosition.
            val jsonStr = SecureStorageManager.safeGetString(sharedPreferences, "scroll_positions_json", null)
            if (!jsonStr.isNullOrBlank()) {
                // Gson reads kotlin.Pair by its fields, first and second, which is the shape
                // saveScrollPosition writes.
                val type = object : TypeToken<Map<String, Pair<String, Int>>>() {}.type
                val restored: Map<String, Pair<String, Int>> = gson.fromJson(jsonStr, type)
                // Null values are skipped because ConcurrentHashMap does not accept null.
                restored.forEach { (k, v) -> if (v != null) scrollPositions[k] = v }
            }
        } catch (_: Exception) {}

        // Restore call records
        try {
            // Call records are saved separately by addCallRecord and are removed by
            // clearCallRecords.
            val callJson = SecureStorageManager.safeGetString(sharedPreferences, "call_records_json", null)
            if (!callJson.isNullOrBlank()) {
                val type = object : TypeToken<List<CallRecord>>() {}.type
                val restored: List<CallRecord> = gson.fromJson(callJson, type)
                // Gson can leave Kotlin non-null fields null, hence the id check. When ids repeat,
                // distinctBy keeps the first record.
                _callRecords.value = restored.filter { it.id != null }.distinctBy { it.id }
            }
        } catch (_: Exception) {}

        // Derive missing last-message timestamps from the latest stored message
        _chats.update { currentChats ->
            currentChats.map { chat ->
                if (chat.lastMessageTimestamp == 0L) {
                    // The chat's newest message is the last element of its list.
                    val latestMsg = _messages.value[chat.id]?.lastOrNull()
                    // A message without an epoch time gives 0, and the chat is then left
                    // unchanged.
                    val derivedTs = latestMsg?.timestampMs?.takeIf { it > 0L } ?: 0L
                    if (derivedTs > 0L) {
                        // The label is replaced only when it is blank or the "Active" placeholder
                        // that formatDisplayTime returns for time 0.
                        chat.copy(
                            lastMessageTimestamp = derivedTs,
                            lastMessageTime = if (chat.lastMessageTime.isBlank() || chat.lastMessageTime == "Active")
                                formatDisplayTime(derivedTs) else chat.lastMessageTime
                        )
                    } else chat
                } else chat
            }
        }

        // Privacy preferences and auto-translate from saved settings (nearby discovery defaults to
        // discoverable)
        _privacyNearbyDiscovery.value = SecureStorageManager.safeGetBoolean(sharedPreferences, "privacy_nearby_discovery", true)
        // Same defaults as the flows' initial values, so a missing key changes nothing.
        _privacyPresence.value = SecureStorageManager.safeGetBoolean(sharedPreferences, "privacy_presence", false)
        _privacyMeshRelay.value = SecureStorageManager.safeGetBoolean(sharedPreferences, "privacy_mesh_relay", true)
        _privacyGroupInvites.value = SecureStorageManager.safeGetBoolean(sharedPreferences, "privacy_group_invites", false)
        _privacyReadReceipts.value = SecureStorageManager.safeGetBoolean(sharedPreferences, "privacy_read_receipts", true)
        // The auto-translate flag is restored together with the privacy flags.
        _autoTranslate.value = SecureStorageManager.safeGetBoolean(sharedPreferences, "auto_translate", true)

        // Restore persisted state
        val savedChatsJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_chats_json", null)
        // Each collection has its own key, and performDiskPersist writes the same keys.
        val savedMessagesJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_messages_json", null)
        val savedStatusesJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_statuses_json", null)
        val savedMyStatusesJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_my_statuses_json", null)
        val savedCommunitiesJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_communities_json", null)
        val savedChannelsJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_channels_json", null)
        // A key that is missing or blank keeps the demo data that loadInitialData seeded.
        val savedChannelPostsJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_channel_posts_json", null)

        // Restore conversation list
        if (!savedChatsJson.isNullOrBlank()) {
            // A parse failure is swallowed, and the demo chats stay as they are.
            try {
                val type = object : TypeToken<List<ChatSummary>>() {}.type
                val restoredChats: List<ChatSummary> = gson.fromJson(savedChatsJson, type)
                // An empty saved list keeps the demo chats. Entries without an id or title, which
                // Gson can produce despite the non-null types, are dropped, and repeated ids keep
                // their first entry.
                if (!restoredChats.isNullOrEmpty()) _chats.value = restoredChats.filter { it.id != null && it.title != null }.distinctBy { it.id }
            } catch (_: Throwable) {}
        }

        // Restore messages
        if (!savedMessagesJson.isNullOrBlank()) {
            try {
                // The type token keeps the List<ChatMessage> element type, so Gson builds
                // ChatMessage objects rather than raw maps.
                val type = object : TypeToken<Map<String, List<ChatMessage>>>() {}.type
                val restoredMessages: Map<String, List<ChatMessage>> = gson.fromJson(savedMessagesJson, type)
                if (!restoredMessages.isNullOrEmpty()) {
                    // Every list is filtered the same way: null entries and entries missing an id,
                    // type or text are dropped, and repeated ids keep their first message.
                    _messages.value = restoredMessages.mapValues { entry ->
                        entry.value.filter { it != null && it.id != null && it.messageType != null && it.text != null }.map { msg ->
                            if (msg.messageType != MessageType.TEXT && (msg.text.startsWith("{\"v\":") || msg.text.length > 500)) {
                                // Non-text messages whose text is a raw wire payload (it starts
                                // with {"v": ) or is longer than 500 characters get the generic
                                // preview, so a stored payload never shows up as bubble text.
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
                // An empty saved list keeps the seeded welcome story.
                if (!restoredStatuses.isNullOrEmpty()) _statuses.value = restoredStatuses
            } catch (_: Throwable) {}
        }

        // Restore personal status stories
        if (!savedMyStatusesJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<UserStatusStory>>() {}.type
                val restoredMyStatuses: List<UserStatusStory> = gson.fromJson(savedMyStatusesJson, type)
                // Own stories are restored separately. An empty list leaves _myStatuses empty, as
                // it starts.
                if (!restoredMyStatuses.isNullOrEmpty()) _myStatuses.value = restoredMyStatuses
            } catch (_: Throwable) {}
        }

        // Restore communities
        if (!savedCommunitiesJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<Community>>() {}.type
                val restoredCommunities: List<Community> = gson.fromJson(savedCommunitiesJson, type)
                // An empty saved list keeps the seeded demo community.
                if (!restoredCommunities.isNullOrEmpty()) _communities.value = restoredCommunities
            } catch (_: Throwable) {}
        }

        // Restore channels
        if (!savedChannelsJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<Channel>>() {}.type
                val restoredChannels: List<Channel> = gson.fromJson(savedChannelsJson, type)
                // An empty saved list keeps the three seeded channels.
                if (!restoredChannels.isNullOrEmpty()) _channels.value = restoredChannels
            } catch (_: Throwable) {}
        }

        // Restore channel posts
        if (!savedChannelPostsJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<Map<String, List<ChannelPost>>>() {}.type
                val restoredChannelPosts: Map<String, List<ChannelPost>> = gson.fromJson(savedChannelPostsJson, type)
                // An empty saved map keeps the seeded posts.
                if (!restoredChannelPosts.isNullOrEmpty()) _channelPosts.value = restoredChannelPosts
            } catch (_: Throwable) {}
        }

        // Restore SIM slots
        val savedSimSlotsJson = SecureStorageManager.safeGetString(sharedPreferences, "saved_sim_slots_json", null)
        if (!savedSimSlotsJson.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<SimCardSlot>>() {}.type
                val restoredSimSlots: List<SimCardSlot> = gson.fromJson(savedSimSlotsJson, type)
                // Saved slots replace the two seeded placeholders. detectRealSimsAndCountry,
                // called next, can replace them again with the SIMs it detects.
                if (!restoredSimSlots.isNullOrEmpty()) _simSlots.value = restoredSimSlots
            } catch (_: Throwable) {}
        }
        // The slot number is stored as text. A missing or non-numeric value falls back to slot 1.
        _activeSimSlot.value = SecureStorageManager.safeGetString(sharedPreferences, "active_sim_slot", null)?.toIntOrNull() ?: 1

        // Detect SIM cards and country
        detectRealSimsAndCountry(context)

        // Runs after the restores so the chats take isLocked and isBlocked from the saved id sets,
        // not from the flags that were serialised with them.
        _chats.value = _chats.value.map { chat ->
            chat.copy(isLocked = lockedChats.contains(chat.id), isBlocked = blockedContacts.contains(chat.id))
        }

        // Initialize locked chats
        LockedChatsManager.initialize(context)

        // Start local network transport
        LocalNetworkTransport.start(context, generatedUserId, myName.ifBlank { "Gappora User" }, myPhone)
        // Envelopes from local Wi-Fi peers go to LocalEnvelopeHandler. The transport was started
        // above with the generated user id, a fallback name and the phone number.
        LocalNetworkTransport.onLocalMessageReceived = LocalEnvelopeHandler

        // Keep nearby discovery in step with the privacy setting
        CoroutineScope(Dispatchers.Main).launch {
            // collect on a StateFlow never completes, so this coroutine lasts for the life of the
            // process. The current value is delivered at once, so discovery is applied as soon as
            // the coroutine starts.
            _privacyNearbyDiscovery.collect { updateBluetoothDiscovery() }
        }
        // Local Wi-Fi peers feed the nearby device list.
        repoScope.launch { collectLocalPeers() }

        // Wire backend transport
        GapporaLiveClient.configure(savedServerUrl, savedToken, generatedUserId, generatedDeviceId)
        // The handlers are set after configure and before connectWebSocket below, so they are in
        // place before the socket opens.
        GapporaLiveClient.onMessageReceived = LiveMessageHandler
        // Delivery receipts: update each message's status by its id.
        GapporaLiveClient.onMessageStatusUpdate = MessageStatusHandler
        // Group events from the backend.
        GapporaLiveClient.onGroupEvent = GroupEventHandler
        // Channel posts from the backend: apply each public-channel post live.
        GapporaLiveClient.onChannelPostReceived = ChannelPostHandler
        // Other people's status postings: surface as broadcast status rings.
        GapporaLiveClient.onStatusPosted = StatusPostedHandler
        // Retract a deleted status from every client's ring.
        GapporaLiveClient.onStatusDeleted = StatusDeletedHandler
        // Handle an expired session: register again for a fresh token.
        GapporaLiveClient.onAuthFailed = AuthFailedHandler

        // With a saved session, start syncing and open the live socket;
        // otherwise only refresh nearby devices.
        if (savedToken.isNotBlank()) {
            // A saved token means a session exists. Background sync, the socket and the fetches
            // all need it, and several of the fetches return early on a blank token.
            startBackgroundSync()
            updateBluetoothDiscovery()

            // The socket opens before the fetches so live frames that arrive during the initial
            // sync are not missed.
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
            // Without a session only nearby discovery is refreshed. Registration below can then
            // produce a token through onDeviceRegistered.
            refreshNearbyDevices()
        }

        // Register this account against the active server.
        syncRegistrationWithBackend(context)
    }

  fun persistPrefs(debounceMs: Long = 500L) {
    // Cancelling the earlier job restarts the wait. With the default 500 ms, calls at 0, 200 and
    // 400 ms produce one write at about 900 ms.
    pendingPersistJob?.cancel()
    pendingPersistJob = persistenceScope.launch {
      delay(debounceMs)
      // The write reads the flows when it runs, not when persistPrefs was called, so it stores the
      // newest state.
      performDiskPersist()
    }
  }

  fun flushPendingPersist() {
    // Cancels the pending debounce and runs flushPendingPersistTask on the same single persistence
    // thread, so it queues behind any write already in progress.
    pendingPersistJob?.cancel()
    persistenceScope.launch(block = flushPendingPersistTask)
  }

  internal fun performDiskPersist() {
    // Nothing is written before initialize has set the preferences.
    val prefs = sharedPreferences ?: return
    try {
      // Cache live values safely in memory first
      val chats = _chats.value
      val msgs = _messages.value
      val statuses = _statuses.value
      val myStatuses = _myStatuses.value
      val communities = _communities.value
      val channels = _channels.value
      val postsMap = _channelPosts.value
      val sims = _simSlots.value

      // Every collection is serialised before the editor opens. If Gson throws here, the catch
      // below runs before anything was put, and nothing is written.
      val chatsJson = gson.toJson(chats)
      val msgsJson = gson.toJson(msgs)
      val statusesJson = gson.toJson(statuses)
      val myStatusesJson = gson.toJson(myStatuses)
      val communitiesJson = gson.toJson(communities)
      val channelsJson = gson.toJson(channels)
      val postsMapJson = gson.toJson(postsMap)
      val simsJson = gson.toJson(sims)

      // Use .commit() to write synchronously to disk
      prefs.edit().apply {
        // is_onboarded is written from the derived flow, so a launch that found no phone number
        // stores false here.
        putBoolean("is_onboarded", _isOnboarded.value)
        putBoolean("is_phone_verified", _isPhoneVerified.value)
        putBoolean("is_terms_accepted", _isTermsAccepted.value)
        putBoolean("has_seen_feature_introduction", _hasSeenFeatureIntroduction.value)
        putBoolean("screen_security_enabled", _screenSecurityEnabled.value)
        putString("my_user_name", _myUserName.value)
        putString("my_phone_number", _myPhoneNumber.value)
        putString("my_bio", _myBio.value)
        // A null avatar URI passes null to putString, which removes the key, and the next
        // initialize reads null back.
        putString("my_avatar_uri", _myAvatarUri.value)
        putString("my_language_code", _myLanguageCode.value)
        putString("my_language", _myLanguage.value)
        putString("app_theme", _appTheme.value.name)
        putString("chat_wallpaper", _chatWallpaper.value.name)
        // As with the avatar, a null wallpaper URI removes the key.
        putString("custom_wallpaper_uri", _customWallpaperUri.value)
        putStringSet("locked_chats", _lockedChatIds.value)
        putStringSet("blocked_contacts", _blockedContactIds.value)
        putString("server_base_url", _serverBaseUrl.value)
        putBoolean("privacy_nearby_discovery", _privacyNearbyDiscovery.value)
        putBoolean("privacy_presence", _privacyPresence.value)
        putBoolean("privacy_mesh_relay", _privacyMeshRelay.value)
        putBoolean("privacy_group_invites", _privacyGroupInvites.value)
        putBoolean("privacy_read_receipts", _privacyReadReceipts.value)
        putBoolean("auto_translate", _autoTranslate.value)
        // Stored as text to match the string read in initialize.
        putString("active_sim_slot", _activeSimSlot.value.toString())
        // Deleted chat ids are also written immediately by deleteChats and applyIncoming. This
        // keeps the full save consistent with those writes.
        putStringSet("deleted_chat_ids", _deletedChatIds.value)
        
        // Write the pre-serialized JSON Strings!
        putString("saved_chats_json", chatsJson)
        putString("saved_messages_json", msgsJson)
        putString("saved_statuses_json", statusesJson)
        putString("saved_my_statuses_json", myStatusesJson)
        putString("saved_communities_json", communitiesJson)
        putString("saved_channels_json", channelsJson)
        putString("saved_channel_posts_json", postsMapJson)
        putString("saved_sim_slots_json", simsJson)
      }.commit()
    } catch (e: Throwable) {
      // Failures are only logged. The in-memory state is left as it is, and the next persistPrefs
      // call tries again.
      Log.w("DemoDataRepository", "Failed to persist preferences: ${e.message}")
    }
  }

  private fun loadInitialData() {
    // The unnamed arguments are positional, so they depend on the parameter order of SimCardSlot's
    // constructor.
    val simSlots = listOf(
      SimCardSlot(
        slotIndex = 0,
        carrierName = "Primary SIM (Slot 1)",
        "",
        iccIdSuffix = "...SIM1",
        countryCode = "+91",
        flagEmoji = "🇮🇳",
        countryName = "India",
        false,
        true
      ),
      SimCardSlot(
        slotIndex = 1,
        carrierName = "Secondary SIM (Slot 2)",
        "",
        iccIdSuffix = "...SIM2",
        countryCode = "+91",
        flagEmoji = "🇮🇳",
        countryName = "India",
        false,
        true
      )
    )
    // Placeholder slots. initialize replaces them with saved slots, and detectRealSimsAndCountry
    // can replace them with the SIMs it detects.
    _simSlots.value = simSlots

    // One timestamp for every seed item that carries an epoch time, so the welcome chat and its
    // message agree.
    val now = System.currentTimeMillis()

    // 1. Welcome Chat
    _chats.value = listOf(
      ChatSummary(
        id = "official-gappora",
        title = "Gappora Official",
        isOfficial = true,
        lastMessage = "🛡️ Welcome to Gappora! Your communication is fortified by Hardware StrongBox Keystore & Zero-Knowledge MLS RFC 9420.",
        lastMessageTime = "Just now",
        lastMessageTimestamp = now,
        deliveryState = DeliveryState.READ,
        unreadCount = 1
      )
    )

    // 2. Official Gappora Status Story
    _statuses.value = listOf(
      UserStatusStory(
        id = "stat-official",
        userId = "gappora-official",
        username = "gappora-official",
        userDisplayName = "Gappora Official 🛡️",
        contentType = "text",
        caption = "📢 Welcome to Gappora! Real-time sovereign private messaging is active. Tap '+' to post your status. 🚀",
        backgroundColorHex = "#0B2464",
        createdAt = "Just now",
        expiresAt = "in 24 hours",
        viewCount = 1
      )
    )

    // 3. Official chat messages
    _messages.value = mapOf(
      "official-gappora" to listOf(
        ChatMessage(
          id = "msg-off-1",
          conversationId = "official-gappora",
          senderId = "gappora-system",
          senderName = "Gappora Official",
          isFromMe = false,
          text = "Welcome to Gappora! Your communication is secured by hardware-bound End-to-End Encryption. Neither Gappora nor external entities can inspect your messages.",
          timestamp = "Just now",
          timestampMs = now,
          deliveryState = DeliveryState.READ
        )
      ),
      "hub-announcements" to listOf(
        ChatMessage(
          id = "msg-hub-ann-1",
          conversationId = "hub-announcements",
          senderId = "gappora-community-admin",
          senderName = "Community Admin",
          isFromMe = false,
          text = "📢 Welcome to the Gappora Sovereign Hub! Only community admins can broadcast here. Check sub-groups for interactive discussions.",
          timestamp = "10:00 AM",
          deliveryState = DeliveryState.READ
        )
      ),
      "hub-group-mls" to listOf(
        ChatMessage(
          id = "msg-hub-mls-1",
          conversationId = "hub-group-mls",
          senderId = "mls-researcher",
          senderName = "Crypto Engg 🔐",
          isFromMe = false,
          text = "RFC 9420 MLS ratchets have zero leakage even under forward secrecy compromise. TreeKEM test vectors validated.",
          timestamp = "Yesterday",
          deliveryState = DeliveryState.READ
        )
      ),
      "hub-group-builders" to listOf(
        ChatMessage(
          id = "msg-hub-bld-1",
          conversationId = "hub-group-builders",
          senderId = "bharat-dev",
          senderName = "Vikram Aditya 🇮🇳",
          isFromMe = false,
          text = "India's indigenous communication stack is ready for testing across all states! Jai Hind 🇮🇳",
          timestamp = "2 days ago",
          deliveryState = DeliveryState.READ
        )
      )
    )

    // 4. Communities
    _communities.value = listOf(
      Community(
        id = "comm-hub",
        name = "Gappora Sovereign Hub",
        description = "Official national community for sovereign private communication, zero-trust protocols & encrypted decentralized tech.",
        iconEmoji = "🇮🇳",
        announcementsChatId = "hub-announcements",
        groupIds = listOf("hub-group-mls", "hub-group-builders"),
        totalMembers = 148,
        createdAt = "Created today"
      )
    )

    // 5. Channels
    _channels.value = listOf(
      Channel(
        id = "ch-gappora-official",
        name = "Gappora Official Updates 📢",
        description = "Official security notices, release notes, and protocol advisories directly from Gappora core engineering.",
        handle = "@gappora_official",
        isVerified = true,
        followersCount = 14200,
        isFollowing = true,
        lastPostText = "🚀 Gappora v2.0 brings Hardware StrongBox HSM, MLS RFC 9420, Communities and Channels!",
        lastPostTime = "10:30 AM",
        unreadCount = 1
      ),
      Channel(
        id = "ch-digital-india",
        name = "Digital India & Tech 🇮🇳",
        description = "Updates on national digital public infrastructure, privacy laws, and indigenous software breakthroughs.",
        handle = "@digital_india",
        isVerified = true,
        followersCount = 38900,
        isFollowing = true,
        lastPostText = "🇮🇳 India advances data localization and sovereign communication security.",
        lastPostTime = "Yesterday",
        unreadCount = 0
      ),
      Channel(
        id = "ch-cyber-privacy",
        name = "Cyber Security & Privacy 🛡️",
        description = "Daily advisories on zero-trust architectures, end-to-end encryption, and smartphone hardening.",
        handle = "@cyber_privacy",
        isVerified = true,
        followersCount = 22400,
        isFollowing = false,
        lastPostText = "🔒 Pro tip: Ensure your SIM lock and biometrics are active for hardware-backed security.",
        lastPostTime = "2 days ago",
        unreadCount = 0
      )
    )

    // 6. Posts
    _channelPosts.value = mapOf(
      "ch-gappora-official" to listOf(
        ChannelPost(
          id = "post-gappora-1",
          channelId = "ch-gappora-official",
          text = "🔒 Welcome to Gappora Channels! Gappora Channels deliver 1-to-many encrypted public broadcasts with privacy-preserving read receipts for all followers.",
          timestamp = "Yesterday 4:15 PM",
          views = 12800,
          reactions = mapOf("👍" to 342, "❤️" to 580, "🔥" to 210, "🎉" to 420),
          isFromAdmin = true
        ),
        ChannelPost(
          id = "post-gappora-2",
          channelId = "ch-gappora-official",
          text = "🚀 Gappora v2.0 is live! Featuring Hardware StrongBox HSM Key protection, Zero-Knowledge MLS RFC 9420 group ratchet, Sovereign Communities, and Public Channels! Thank you for standing for sovereign privacy. 🇮🇳",
          timestamp = "10:30 AM",
          views = 14200,
          reactions = mapOf("👍" to 820, "❤️" to 1250, "🔥" to 730, "👏" to 490, "🎉" to 670),
          isFromAdmin = true
        )
      ),
      "ch-digital-india" to listOf(
        ChannelPost(
          id = "post-di-1",
          channelId = "ch-digital-india",
          text = "🇮🇳 India advances data localization and sovereign communication security. Native encryption safeguards digital independence for over 1.4 billion citizens.",
          timestamp = "Yesterday 2:00 PM",
          views = 24500,
          reactions = mapOf("👍" to 1420, "❤️" to 2100, "🔥" to 890, "👏" to 630),
          isFromAdmin = true
        )
      ),
      "ch-cyber-privacy" to listOf(
        ChannelPost(
          id = "post-cp-1",
          channelId = "ch-cyber-privacy",
          text = "🔒 Pro tip: Ensure your SIM lock and biometrics are active for hardware-backed security. Android StrongBox keystores protect cryptographic roots from extraction even on rooted devices.",
          timestamp = "2 days ago",
          views = 18900,
          reactions = mapOf("👍" to 950, "❤️" to 620, "🔥" to 410),
          isFromAdmin = true
        )
      )
    )
  }

    /**
     * Called by the UI after showing the toast, so the same toast is not shown twice.
     */
    fun consumeToast() { _toastMessage.value = null }

    /**
     * Replaces any toast that has not been consumed yet.
     */
    fun postToast(message: String) { _toastMessage.value = message }

    // ===== Sending =====

    fun sendMessage(
        conversationId: String,
        text: String,
        messageType: MessageType = MessageType.TEXT,
        voiceDurationSec: Int = 0,
        stickerEmoji: String? = null,
        stickerCaption: String? = null,
        stickerBgColor: String? = null,
        mediaUrl: String? = null,
        replyTo: QuotedMessage? = null,
        isForwarded: Boolean = false,
        mediaName: String? = null,
        mediaMime: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        liveLocationId: String? = null,
        liveUntilMs: Long = 0L,
        contactName: String? = null,
        contactPhone: String? = null,
        isHd: Boolean = false,
    ) {
        // 25 MB cap enforced before the message is added/sent
        val mediaFile = mediaUrl?.let { java.io.File(it) }
        // Only local files that exist are checked. A null path, a remote URL or a content URI
        // skips the size check here.
        if (mediaFile != null && mediaFile.exists()) {
            // maxMb is computed back from maxBytes, giving 25, so the toast and the limit cannot
            // drift apart.
            val maxBytes = 25 * 1024 * 1024
            val maxMb = maxBytes / (1024 * 1024)
            if (messageType == MessageType.IMAGE) {
                // Images are measured after compression because buildWire sends the compressed
                // bytes. A failed compression (null) is rejected the same way as an oversized
                // photo.
                val compressed = MediaHelper.compressImage(mediaUrl!!)
                if (compressed == null || compressed.size > maxBytes) {
                    // The toast includes maxMb, and returning here adds nothing to the chat.
                    postToast("यह फ़ोटो $maxMb MB से बड़ी है और भेजी नहीं जा सकती")
                    return
                }
            } else {
                // Files other than images are measured raw, matching buildWire, which reads them
                // without compression.
                if (mediaFile.length() > maxBytes) {
                    postToast("यह फ़ाइल $maxMb MB से बड़ी है और भेजी नहीं जा सकती")
                    return
                }
            }
        }

        // A conversation with no entry yet starts from an empty list.
        val previousMessages = _messages.value[conversationId].orEmpty()
        val now = System.currentTimeMillis()
        // The display label is computed once and shared by the message and the chat preview.
        val nowLabel = formatDisplayTime(now)
        // The random UUID also serves as the inFlight key and as the id the server uses in
        // delivery receipts.
        val msgId = UUID.randomUUID().toString()
        // Every new outgoing message starts as PENDING_OFFLINE with senderId "me". The transmit
        // paths and receipts then move it forward.
        val msg = ChatMessage(
            id = msgId,
            conversationId = conversationId,
            senderId = "me",
            senderName = "Me",
            isFromMe = true,
            messageType = messageType,
            text = text,
            voiceDurationSec = voiceDurationSec,
            stickerEmoji = stickerEmoji,
            stickerCaption = stickerCaption,
            stickerBgColor = stickerBgColor,
            mediaUrl = mediaUrl,
            mediaName = mediaName,
            mediaMime = mediaMime,
            latitude = latitude,
            longitude = longitude,
            liveLocationId = liveLocationId,
            liveUntilMs = liveUntilMs,
            contactName = contactName,
            contactPhone = contactPhone,
            timestamp = nowLabel,
            timestampMs = now,
            deliveryState = DeliveryState.PENDING_OFFLINE,
            replyTo = replyTo,
            isForwarded = isForwarded,
            isHd = isHd,
        )
        // Appended at the end, so it becomes the chat's newest message.
        val updatedMessages = previousMessages + msg
        // The map is replaced as a whole so collectors see a new value.
        _messages.value = _messages.value + (conversationId to updatedMessages)

        // The preview for the chat list is built from the message type, not from the message text
        // alone.
        val preview = when (messageType) {
            // Example: a 12-second voice note previews as "Voice message (12s)" followed by an
            // icon.
            MessageType.VOICE_NOTE -> "Voice message (${voiceDurationSec}s) \uD83C\uDF99\uFE0F"
            // A sticker with no caption previews as its emoji followed by "Sticker".
            MessageType.DESI_STICKER -> "$stickerEmoji ${stickerCaption ?: "Sticker"}"
            MessageType.GIF -> "\uD83C\uDFAC GIF: $text"
            // These types share previewFor, so a document shows its file name and the other types
            // show a fixed label.
            MessageType.IMAGE, MessageType.VIDEO, MessageType.DOCUMENT, MessageType.LOCATION, MessageType.CONTACT -> previewFor(messageType, text, mediaName)
            else -> if (isForwarded) "Forwarded: $text" else text
        }

        // Only the target chat gets the new preview. An id with no chat changes nothing in the
        // list.
        _chats.value = _chats.value.map { chat ->
            if (chat.id == conversationId) chat.copy(lastMessage = preview, lastMessageTime = nowLabel, lastMessageTimestamp = now)
            else chat
        }

        // The official welcome chat is never transmitted. The message is marked READ at once and a
        // local bot reply is produced instead.
        if (conversationId == "official-gappora") {
            val currentConvoMsgs = _messages.value[conversationId].orEmpty()
            _messages.value = _messages.value + (conversationId to currentConvoMsgs.map { m ->
                if (m.id == msgId) m.copy(deliveryState = DeliveryState.READ) else m
            })
            // Saved before the reply so the user's message survives even if the reply never comes.
            persistPrefs()
            // sendMessageBotReply runs on the main dispatcher and receives only the text.
            repoScope.launch(Dispatchers.Main) { sendMessageBotReply(text) }
            // Returning here skips transmitMessage for the welcome chat.
            return
        }

        // Saved as PENDING_OFFLINE before sending, so if transmission fails, retryPendingMessages
        // can still find the message after a restart.
        persistPrefs()
        transmitMessage(msg)
    }

    // ===== File upload =====

    /** Uploads a media file and suspends until the upload reports back. */
    private suspend fun uploadMediaFileSync(file: java.io.File, mimeType: String): Pair<String, String>? = suspendCancellableCoroutine { cont ->
        chat.nco.app.data.net.GapporaLiveClient.uploadMediaFile(
            file, mimeType,
            onSuccess = { url, name -> if (cont.isActive) cont.resume(url to name) },
            onError = { _ -> if (cont.isActive) cont.resume(null) },
        )
    }

    // ===== Internal helpers =====

    /** True for UUID-shaped ids, as used by server conversations. */
    internal fun looksLikeServerConversation(id: String): Boolean =
        id.length == 36 && id[8] == '-' && id[13] == '-'

    /**
     * Chat-list text for each type: fixed labels with an icon for most media, the file name (or
     * the given text when no name) for documents, and the text unchanged for TEXT and any other
     * type.
     */
    private fun previewFor(type: MessageType, text: String, name: String?): String = when (type) {
        MessageType.VOICE_NOTE -> "\uD83C\uDFA4 Voice message"
        MessageType.DESI_STICKER -> "\uD83C\uDFA8 Sticker"
        MessageType.GIF -> "\uD83C\uDFAC GIF"
        MessageType.IMAGE -> "\uD83D\uDCF7 Photo"
        MessageType.VIDEO -> "\uD83C\uDFAC Video"
        // A document without mediaName falls back to the text passed in. Restore and receive pass
        // an empty string there.
        MessageType.DOCUMENT -> "\uD83D\uDCC4 ${name ?: text}"
        MessageType.LOCATION -> "\uD83D\uDCCD Location"
        MessageType.CONTACT -> "\uD83D\uDC64 Contact"
        else -> text
    }

    /** Build the wire payload for a message from its local form. Returns null if it can't be sent. */
    private fun buildWire(msg: ChatMessage): Pair<WireMessage, String>? {
        // The fixed photo labels are dropped, so a photo or video sent without a typed caption
        // travels with an empty caption.
        val caption = msg.text.takeIf { it.isNotBlank() && it != "Photo \uD83D\uDCF7" && it != "Live Photo \uD83D\uDCF8" } ?: ""
        // Returns the wire frame together with the content category that sendLiveMessage and the
        // local envelope carry.
        return when (msg.messageType) {
            MessageType.VOICE_NOTE, MessageType.VIDEO, MessageType.DOCUMENT -> {
                // Voice notes, videos and documents are read as raw bytes. An unreadable file
                // returns null, and the message is then not sent.
                val bytes = buildWireFileData(msg, compressImage = false) ?: return null
                // The limit applies to the raw bytes. Base64 adds about a third, so a 25 MB file
                // travels as about 33 MB of text.
                if (bytes.size > 25 * 1024 * 1024) return null // 25 MB cap
                // Wire kinds are "video", "document" and "voice". applyIncoming maps each of them
                // back to a MessageType.
                val type = when (msg.messageType) {
                    MessageType.VIDEO -> "video"
                    MessageType.DOCUMENT -> "document"
                    else -> "voice"
                }
                // mediaUrl is non-null at this point, because buildWireFileData returns null for a
                // missing path. Only videos keep their caption.
                val wire = WireMessage(
                    kind = type,
                    text = if (msg.messageType == MessageType.VIDEO) caption else "",
                    name = msg.mediaName ?: File(msg.mediaUrl!!).name,
                    mime = msg.mediaMime,
                    data = Base64.encodeToString(bytes, Base64.NO_WRAP),
                    duration = msg.voiceDurationSec,
                )
                // For voice notes the category and the kind differ: the kind is "voice" but the
                // category is "audio".
                wire to (if (msg.messageType == MessageType.VIDEO) "video" else if (msg.messageType == MessageType.DOCUMENT) "document" else "audio")
            }
            // The sticker caption travels in the name field. applyIncoming rebuilds stickerCaption
            // from name, or from text when name is missing.
            MessageType.DESI_STICKER -> WireMessage(
                kind = "sticker",
                text = msg.text,
                name = msg.stickerCaption,
                stickerEmoji = msg.stickerEmoji,
                stickerBgColor = msg.stickerBgColor,
            ) to "text"
            // GIFs carry only text and styling fields, no file bytes, and go out with the "text"
            // category.
            MessageType.GIF -> WireMessage(
                kind = "gif",
                text = msg.text,
                stickerEmoji = msg.stickerEmoji,
                stickerBgColor = msg.stickerBgColor,
            ) to "text"
            // Images are compressed first, with the HD variant when isHd is set, and are checked
            // against the same 25 MB limit.
            MessageType.IMAGE -> {
                val bytes = buildWireFileData(msg, compressImage = true) ?: return null
                if (bytes.size > 25 * 1024 * 1024) return null
                // Every image travels as image/jpeg, named "photo.jpg" when the message has no
                // media name.
                WireMessage(
                    kind = "image",
                    text = caption,
                    name = msg.mediaName ?: "photo.jpg",
                    mime = "image/jpeg",
                    data = Base64.encodeToString(bytes, Base64.NO_WRAP),
                    isHd = msg.isHd,
                ) to "image"
            }
            // A live-location share is told apart from a single location by its liveLocationId.
            // Only the live kind carries an end time that means something.
            MessageType.LOCATION -> {
                val isLive = msg.liveLocationId != null
                val wire = WireMessage(
                    kind = if (isLive) "live_location" else "location",
                    lat = msg.latitude,
                    lng = msg.longitude,
                    liveId = msg.liveLocationId,
                    liveUntil = msg.liveUntilMs,
                )
                // Both location kinds use the "location" category.
                wire to "location"
            }
            // A contact card carries only a name and a phone number.
            MessageType.CONTACT -> WireMessage(
                kind = "contact",
                contactName = msg.contactName,
                contactPhone = msg.contactPhone,
            ) to "contact"
            else -> WireMessage(text = msg.text) to "text"
        }
    }

    /**
     * Returns the bytes buildWire sends. A missing mediaUrl returns null, and buildWire then gives
     * up on the message.
     */
    private fun buildWireFileData(msg: ChatMessage, compressImage: Boolean): ByteArray? {
        val uri = msg.mediaUrl ?: return null
        return if (compressImage) {
            // Image compression goes through MediaHelper, in the HD or normal variant picked by
            // the message.
            if (msg.isHd) MediaHelper.compressImageHd(uri) else MediaHelper.compressImage(uri)
        } else {
            // A read error becomes null, just like a missing path.
            try { File(uri).readBytes() } catch (e: Exception) { null }
        }
    }

    /**
     * Entry point for every outgoing send: new messages, forwards and retries.
     */
    private fun transmitMessage(msg: ChatMessage) {
        // add returns false when the id is already in flight, for example when
        // retryPendingMessages fires while the first send is still waiting, so the second call
        // returns at once.
        if (!inFlight.add(msg.id)) return
        // Captured before the launch so the coroutine works with the conversation id the message
        // had when it was queued.
        val convId = msg.conversationId
        repoScope.launch {
            // A peer on the same Wi-Fi gets the message directly; the server is the fallback.
            if (sendToLocalPeer(msg)) inFlight.remove(msg.id) else transmitMessageTask(msg, convId)
        }
    }

    /**
     * Delivers [msg] over LocalNetworkTransport when the chat's peer (by user id, chat id or phone)
     * is a local Wi-Fi peer; an acknowledged message is marked RELAYED_MESH.
     */
    private suspend fun sendToLocalPeer(msg: ChatMessage): Boolean {
        // The chat supplies the peer's user id and phone number, and the lookups below use them.
        val peerChat = _chats.value.firstOrNull { it.id == msg.conversationId }
        // The peer is looked up by the chat's peerUserId, or by the conversation id taken as a
        // user id, and then by the chat's phone number. If none matches, the server path is used.
        val peer = LocalNetworkTransport.findPeerByUserId(peerChat?.peerUserId ?: msg.conversationId)
            ?: peerChat?.phoneNumber?.let { LocalNetworkTransport.findPeerByPhone(it) }
            ?: return false
        // A frame that cannot be built returns false. The server path then fails to build it as
        // well and clears the inFlight entry.
        val (wire, category) = buildWire(msg) ?: return false
        // A local-only id, one that is not UUID-shaped, means nothing on the peer's device. It is
        // sent blank, and the receiver's handleIncomingLocalEnvelope falls back to the sender's
        // chat.
        val envelope = chat.nco.app.data.net.LocalMessageEnvelope(
            id = msg.id,
            conversationId = if (looksLikeServerConversation(msg.conversationId)) msg.conversationId else "",
            senderId = GapporaLiveClient.currentUserId,
            senderName = _myUserName.value,
            senderPhone = _myPhoneNumber.value,
            text = msg.text,
            contentType = category,
            wirePayload = wire.encode(),
            timestampMs = msg.timestampMs
        )
        // A send the peer did not acknowledge returns false, so the caller falls back to the
        // server.
        if (!LocalNetworkTransport.sendLocalMessage(peer, envelope)) return false
        // update applies the change atomically, so a concurrent writer to _messages is not
        // overwritten.
        _messages.update { map ->
            map + (msg.conversationId to map[msg.conversationId].orEmpty().map {
                // RELAYED_MESH marks delivery without the server. retryPendingMessages never picks
                // this message up again, since it looks only for PENDING_OFFLINE.
                if (it.id == msg.id) it.copy(deliveryState = DeliveryState.RELAYED_MESH) else it
            })
        }
        // The state change is saved before reporting success.
        persistPrefs()
        // The caller removes the inFlight entry when this returns true.
        return true
    }

    /**
     * Sends [msg] over the live socket, keyed by its id. An accepted send moves it from
     * PENDING_OFFLINE to SERVER_ACCEPTED; a failed one leaves it for retryPendingMessages.
     */
    private fun transmitMessageTask(msg: ChatMessage, convId: String) {
        // Builds the frame again rather than reusing the one from the local attempt, because that
        // attempt may have returned before building.
        val built = buildWire(msg)
        // A frame that cannot be built frees the id so a later retry can try again. The message
        // stays PENDING_OFFLINE.
        if (built == null) {
            inFlight.remove(msg.id)
            // Returns without sending anything.
            return
        }
        // The category goes with the frame, as for local delivery.
        val (wire, category) = built
        // The message id goes with the frame so the server's receipts can be matched back to it.
        // The inFlight entry is freed whether or not the send succeeds.
        GapporaLiveClient.sendLiveMessage(convId, wire.encode(), category, msg.id) { sent, _ ->
            inFlight.remove(msg.id)
            // A failed send leaves the message PENDING_OFFLINE for retryPendingMessages.
            if (sent) {
                // update applies the change atomically while other writers may be changing the
                // map.
                _messages.update { map ->
                    map + (convId to map[convId].orEmpty().map {
                        // Only PENDING_OFFLINE is raised, so a DELIVERED or READ receipt that
                        // arrived before this callback is not lowered.
                        if (it.id == msg.id && it.deliveryState == DeliveryState.PENDING_OFFLINE) it.copy(deliveryState = DeliveryState.SERVER_ACCEPTED) else it
                    })
                }
                // Saved so the accepted state survives a restart and the message is not retried.
                persistPrefs()
            }
        }
    }

    /** Re-transmits own messages that are still PENDING_OFFLINE; only while authenticated. */
    internal fun retryPendingMessages() {
        // Retries only make sense with an authenticated socket. Without one the messages wait for
        // the next call.
        if (GapporaLiveClient.connectionStatus.value != ConnectionStatus.AUTHENTICATED) return
        // Indexed by id so the invitation check below is a single lookup.
        val currentChats = _chats.value.associateBy { it.id }
        // Goes through every conversation. Messages in conversations that are not on the server
        // are skipped.
        _messages.value.forEach { (convId, convMsgs) ->
            if (!looksLikeServerConversation(convId)) return@forEach // only server conversations are retried
            // A conversation with no chat has no invitation status, so its messages are retried.
            val chat = currentChats[convId]
            // The chat's invitation status decides whether its messages may be sent yet.
            val status = chat?.invitationStatus
            // Messages in a chat whose invitation is pending or declined stay unsent.
            if (status == "pending" || status == "declined") return@forEach
            // Only the user's own PENDING_OFFLINE messages are retried, and transmitMessage skips
            // any that are already in flight.
            convMsgs.filter { it.isFromMe && it.deliveryState == DeliveryState.PENDING_OFFLINE }
                .forEach { transmitMessage(it) }
        }
    }

    // ===== Location sharing =====

    fun sendCurrentLocation(conversationId: String) {
        // Without a context nothing is sent; when no location is available a toast says so.
        val ctx = appContext ?: return
        // Without a context nothing happens. SendLocationHandler receives the conversation id so
        // the location can be sent there.
        LocationHelper.current(ctx, SendLocationHandler(conversationId))
    }

    /** Start sharing a LIVE location for [minutes]; it stops itself when the time is up. */
    fun startLiveLocation(conversationId: String, minutes: Int) {
        // Without a context nothing happens, as with a single location share.
        val ctx = appContext ?: return
        // The callback receives the duration, the chat and the context so it can set up the share
        // once a location is available.
        LocationHelper.current(ctx, startLiveLocationCallback(minutes, conversationId, ctx))
    }

    /** Stop an active live-location share for the given [liveId]. */
    fun stopLiveLocation(liveId: String) {
        // Cancels the job that sends updates. An id with no job only runs the message update
        // below.
        liveLocationJobs.remove(liveId)?.cancel()
        // Setting liveUntilMs to now ends the share in every message that carries this live id, in
        // all chats.
        _messages.value = _messages.value.mapValues { (_, list) ->
            list.map {
                if (it.liveLocationId == liveId) {
                    it.copy(liveUntilMs = System.currentTimeMillis())
                } else it
            }
        }
        // Saved so the ended share stays ended after a restart.
        persistPrefs()
    }

    /**
     * Applies a position update, local or from a peer, to every message that shares this live id.
     */
    internal fun applyLiveLocation(liveId: String, lat: Double, lng: Double, until: Long? = null) {
        // Searches every chat, because the update carries only the live id, not the conversation.
        _messages.value = _messages.value.mapValues { (_, msgs) ->
            msgs.map { msg ->
                if (msg.liveLocationId == liveId)
                    // A null until keeps the message's existing end time.
                    msg.copy(latitude = lat, longitude = lng, liveUntilMs = until ?: msg.liveUntilMs)
                else msg
            }
        }
        // Saved so the latest position survives a restart.
        persistPrefs()
    }

    /**
     * Soft-deletes chats on this device. The ids are remembered so applyIncoming can reopen a chat
     * when a new message arrives.
     */
    fun deleteChats(ids: Set<String>) {
        // The official welcome chat cannot be deleted.
        val filtered = ids.filter { it != "official-gappora" }.toSet()
        // Returns when nothing is left to delete, for example when only the official chat was
        // selected.
        if (filtered.isEmpty()) return
        // Deleted ids are only ever added to this set and are saved under their own key.
        _deletedChatIds.value = _deletedChatIds.value + filtered
        // The chats, their messages and their lock entries are removed. The blocked set is left
        // unchanged.
        _chats.value = _chats.value.filter { it.id !in filtered }
        _messages.value = _messages.value - filtered
        _lockedChatIds.value = _lockedChatIds.value - filtered
        // Written at once, ahead of the debounced full save, so the deletion holds even if the
        // process dies during the delay.
        sharedPreferences?.edit()?.putStringSet("deleted_chat_ids", _deletedChatIds.value)?.apply()
        // The full save follows and stores the reduced chat and message lists.
        persistPrefs()
    }

    /** Clears messages for one chat only. */
    fun clearChatMessages(conversationId: String) {
        // Keeps an entry with an empty list rather than removing the key.
        _messages.value = _messages.value + (conversationId to emptyList())
        // The chat stays in the list with an empty preview and zero unread messages.
        _chats.value = _chats.value.map {
            if (it.id == conversationId) it.copy(lastMessage = "", unreadCount = 0) else it
        }
        // Saved so the cleared state survives a restart.
        persistPrefs()
    }

    // ── Scroll position persistence ───────────────────────────────────────────

    fun getScrollPosition(conversationId: String): Pair<String, Int>? =
        scrollPositions[conversationId]

    /**
     * Stores the first visible message id and its pixel offset for the chat.
     */
    fun saveScrollPosition(conversationId: String, messageId: String, offset: Int) {
        // The newest position for a chat replaces the old one.
        scrollPositions[conversationId] = messageId to offset
        // The whole map is serialised on every save. Gson writes each Pair as {first, second},
        // which initialize reads back.
        sharedPreferences?.edit()
            ?.putString("scroll_positions_json", gson.toJson(scrollPositions))
            ?.apply()
    }

    /**
     * Writes only when an entry was actually removed.
     */
    fun clearScrollPosition(conversationId: String) {
        // remove returns null for a chat with no saved position, and then nothing is written.
        if (scrollPositions.remove(conversationId) != null) {
            // The remaining map is rewritten in full, as in saveScrollPosition.
            sharedPreferences?.edit()
                ?.putString("scroll_positions_json", gson.toJson(scrollPositions))
                ?.apply()
        }
    }

    // ── Call history ──────────────────────────────────────────────────────────

    fun addCallRecord(contactName: String, isVideo: Boolean, isIncoming: Boolean, isMissed: Boolean, durationText: String) {
        // Formatted with the pattern "d MMM, h:mm a" in the device locale. Only the text is
        // stored, not an epoch time.
        val dateStr = SimpleDateFormat("d MMM, h:mm a", Locale.getDefault()).format(Date())
        // Each record gets a random UUID id. initialize uses the id to drop duplicates and records
        // without one.
        val record = CallRecord(
            id = UUID.randomUUID().toString(),
            contactName = contactName,
            isVideo = isVideo,
            isIncoming = isIncoming,
            isMissed = isMissed,
            durationText = durationText,
            timestamp = dateStr
        )
        // New records go first, so the list is newest first.
        val updated = listOf(record) + _callRecords.value
        // Keeps at most 200 records. When the list is full, adding one drops the oldest.
        _callRecords.value = updated.take(200)
        // Call records have their own key and are written straight away, not through persistPrefs.
        sharedPreferences?.edit()?.putString("call_records_json", gson.toJson(_callRecords.value))?.apply()
    }

    fun clearCallRecords() {
        // Clears the in-memory list before removing the saved key.
        _callRecords.value = emptyList()
        // Removing the key makes initialize find nothing to restore.
        sharedPreferences?.edit()?.remove("call_records_json")?.apply()
    }

    // ── Delete single message ─────────────────────────────────────────────────

    fun deleteMessage(conversationId: String, messageId: String) {
        // An unknown conversation returns without changing anything.
        val current = _messages.value[conversationId] ?: return
        // An unknown message id returns without changing anything.
        val msg = current.firstOrNull { it.id == messageId } ?: return
        // Removes the message only on this device. No signal is sent to the other side.
        val updated = current.filter { it.id != messageId }
        // The map is replaced so collectors see the change.
        _messages.value = _messages.value + (conversationId to updated)

        // The new newest message, or null when the chat is now empty.
        val lastMsg = updated.lastOrNull()
        // A message without an epoch time gives 0, which also covers an empty chat.
        val newTimeMs = lastMsg?.timestampMs?.takeIf { it > 0 } ?: 0L
        // Uses the epoch time when there is one, otherwise the message's stored label, otherwise
        // an empty string.
        val displayTime = if (newTimeMs > 0) formatDisplayTime(newTimeMs) else lastMsg?.timestamp ?: ""
        // Only the chat that lost the message gets a new preview.
        _chats.value = _chats.value.map { chat ->
            if (chat.id == conversationId) {
                // The preview uses the translated text when there is one, so it matches what the
                // bubble showed.
                chat.copy(
                    lastMessage = lastMsg?.let { previewFor(it.messageType, it.translatedText ?: it.text, it.mediaName) ?: "" } ?: "",
                    lastMessageTimestamp = newTimeMs,
                    lastMessageTime = displayTime
                )
            } else chat
        }

        // Deletes the local media file in the background. Content URIs are not files this code
        // wrote, so they are left alone.
        msg.mediaUrl?.let { path ->
            if (path.isNotBlank() && !path.startsWith("content:")) {
                // File deletion runs on IO so the UI thread never waits on disk.
                repoScope.launch(Dispatchers.IO) { deleteMessageFile(path) }
            }
        }

        // Saved so the deletion survives a restart.
        persistPrefs()
    }

    // ── Delete for everyone ───────────────────────────────────────────────────

    /** Replaces an own message with a deleted placeholder and sends a delete_everyone signal for it. */
    fun deleteMessageForEveryone(conversationId: String, messageId: String) {
        // An unknown conversation returns without changing anything.
        val current = _messages.value[conversationId] ?: return
        // An unknown message id returns without changing anything.
        val msg = current.firstOrNull { it.id == messageId } ?: return
        // Only the user's own messages can be deleted for everyone.
        if (!msg.isFromMe) return
        // Turant replace karo
        val updated = current.map { m ->
            if (m.id == messageId) m.copy(
                isDeletedForEveryone = true,
                text = "🚫 आपने यह संदेश हटा दिया",
                translatedText = null,
                mediaUrl = null,
                mediaName = null
            ) else m
        }
        // The placeholder keeps the id, so a later edit or delete frame still finds the message.
        _messages.value = _messages.value + (conversationId to updated)
        // The chat preview changes only when the deleted message is the newest one.
        val isLast = updated.lastOrNull()?.id == messageId
        // Only the chat that owns the message gets the placeholder preview.
        if (isLast) _chats.value = _chats.value.map { c ->
            if (c.id == conversationId) c.copy(lastMessage = "🚫 आपने यह संदेश हटा दिया") else c
        }
        // Saved before the network signal, so the local change holds even if the signal never
        // leaves.
        persistPrefs()
        // Disk se media delete karo
        msg.mediaUrl?.let { path ->
            if (path.isNotBlank() && !path.startsWith("content:")) {
                // Media is removed from disk in the background, as in deleteMessage.
                repoScope.launch(Dispatchers.IO) { deleteMessageFile(path) }
            }
        }
        // WireMessage से USER को signal भेजो
        val signal = WireMessage(
            kind = "delete_everyone",
            targetMessageId = messageId
        )
        // The signal goes out after the local change. sendWireMessage ignores the result, so a
        // failed signal is not retried.
        repoScope.launch { sendWireMessage(conversationId, signal) }
    }

    /** Sends a control frame (delete for everyone, edit) to the conversation over the live socket. */
    private fun sendWireMessage(conversationId: String, wire: WireMessage) {
        // No message id is passed for these control frames, and the send result goes to
        // ignoreLiveMessageResult.
        GapporaLiveClient.sendLiveMessage(conversationId, wire.encode(), onSent = ::ignoreLiveMessageResult)
    }

    // ── Edit message ──────────────────────────────────────────────────────────

    /** Edits an own, not deleted message and sends an edit_message signal for it. */
    fun editMessage(conversationId: String, messageId: String, newText: String) {
        // An unknown conversation returns without changing anything.
        val current = _messages.value[conversationId] ?: return
        // An unknown message id returns without changing anything.
        val msg = current.firstOrNull { it.id == messageId } ?: return
        // Only the user's own messages that were not deleted for everyone can be edited.
        if (!msg.isFromMe || msg.isDeletedForEveryone) return

        // Only the text and the edited flag change. The message keeps its id, time and delivery
        // state.
        val updated = current.map { m ->
            if (m.id == messageId) m.copy(text = newText, isEdited = true) else m
        }
        // The map is replaced so collectors see the edit.
        _messages.value = _messages.value + (conversationId to updated)

        // The chat preview changes only when the edited message is the newest one.
        val isLast = updated.lastOrNull()?.id == messageId
        // Only in that case does the chat list get the new text.
        if (isLast) {
            // Only the chat that owns the message is updated.
            _chats.value = _chats.value.map { c ->
                if (c.id == conversationId) c.copy(lastMessage = newText) else c
            }
        }
        // Saved before the signal, the same order as for delete-for-everyone.
        persistPrefs()

        // The peer's applyIncoming finds the message by targetMessageId and accepts the edit only
        // from its author.
        val signal = WireMessage(
            kind = "edit_message",
            text = newText,
            targetMessageId = messageId
        )
        // Sent in the background with the result ignored, as for deletion.
        repoScope.launch { sendWireMessage(conversationId, signal) }
    }

    /**
     * Zeroes the chat's unread count. Only persists when something actually changed.
     */
    fun markConversationRead(conversationId: String) {
        // Set inside the map lambda so the code after it knows whether anything changed.
        var changed = false
        // The unread count before it is cleared, used below to pick which messages to acknowledge.
        var unread = 0
        // Only a chat with unread messages is changed. A chat already at zero leaves changed
        // false.
        _chats.value = _chats.value.map { chat ->
            if (chat.id == conversationId && chat.unreadCount > 0) {
                // Marks that the list changed, so it is saved below.
                changed = true
                // Captured before the copy clears it.
                unread = chat.unreadCount
                // The chat keeps everything except its unread count.
                chat.copy(unreadCount = 0)
            } else chat
        }
        // Saves only when something changed, avoiding a disk write every time a chat is opened.
        if (changed) persistPrefs()
        // The senders of the messages just read see them read, unless read receipts are off.
        if (changed && _privacyReadReceipts.value) {
            // Acknowledges the last `unread` incoming messages. For example, an unread count of 3
            // sends "read" for the three newest messages that are not from the user.
            _messages.value[conversationId].orEmpty().filter { !it.isFromMe }.takeLast(unread)
                .forEach { GapporaLiveClient.sendDeliveryAck(it.id, "read") }
        }
    }

    /**
     * Applies a delivery receipt by message id, searching every conversation.
     */
    fun updateMessageDeliveryState(messageId: String, status: String) {
        // "read" and "delivered" are matched in any letter case. Any other status maps to
        // SERVER_ACCEPTED.
        val targetState = when (status.lowercase()) {
            "read" -> chat.nco.app.data.models.DeliveryState.READ
            "delivered" -> chat.nco.app.data.models.DeliveryState.DELIVERED
            else -> chat.nco.app.data.models.DeliveryState.SERVER_ACCEPTED
        }
        // Every conversation is searched, because the receipt carries only the message id.
        _messages.value = _messages.value.mapValues { (_, list) ->
            list.map { msg ->
                if (msg.id == messageId) {
                    // READ always applies and DELIVERED applies unless the message is already
                    // READ. SERVER_ACCEPTED from this method never changes a message, so a message
                    // never goes back from READ.
                    if (targetState == chat.nco.app.data.models.DeliveryState.READ ||
                        (targetState == chat.nco.app.data.models.DeliveryState.DELIVERED && msg.deliveryState != chat.nco.app.data.models.DeliveryState.READ)
                    ) {
                        // Only the delivery state changes.
                        msg.copy(deliveryState = targetState)
                    } else msg
                } else msg
            }
        }
        // Saves even when no message matched the id.
        persistPrefs()
    }

    /**
     * Turns a local Wi-Fi envelope into the same incoming form the server path uses, so both go
     * through one handling path.
     */
    fun handleIncomingLocalEnvelope(envelope: chat.nco.app.data.net.LocalMessageEnvelope) {
        // Find the chat this envelope came from, by phone number or sender id
        val chats = _chats.value
        // The sender's chat is found by phone number or by a chat whose id equals the sender's
        // user id.
        val targetChat = chats.find {
            it.phoneNumber == envelope.senderPhone || (it.id == envelope.senderId)
        }
        
        // An envelope without a conversation id came from a local-only chat. It is filed under the
        // sender's chat here, or under the sender id when there is no such chat.
        val activeConvId = if (envelope.conversationId.isNullOrBlank()) {
            targetChat?.id ?: envelope.senderId
        } else {
            envelope.conversationId
        }
        
        // The encoded wire payload is used as the text when present, so the frame can be decoded
        // later just like one from the server.
        val liveMsg = chat.nco.app.data.net.LiveIncomingMessage(
            messageId = envelope.id,
            conversationId = activeConvId,
            senderUserId = envelope.senderId,
            senderName = if (envelope.senderName.isNullOrBlank()) "Nearby Contact" else envelope.senderName,
            text = if (envelope.wirePayload.isNullOrBlank()) envelope.text else envelope.wirePayload,
            contentType = envelope.contentType,
            sentAt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US).apply {
                // Formatted as ISO 8601 in UTC with a literal Z, which parseIso8601ToEpochMs reads
                // back through Instant.parse, to the second.
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }.format(java.util.Date(envelope.timestampMs))
        )
        // From here on a local envelope is handled exactly like a server message.
        handleIncomingLiveMessage(liveMsg)
    }

    /**
     * Entry point for incoming messages from the server and from local peers.
     */
    fun handleIncomingLiveMessage(liveMsg: chat.nco.app.data.net.LiveIncomingMessage) {
        val convId = liveMsg.conversationId
        // A message without a conversation id is dropped here.
        if (convId.isBlank()) return

        // The context is read before the launch, so the coroutine uses the value current at call
        // time.
        val ctx = appContext
        repoScope.launch {
            // Calls the suspend overload of the same name that takes the context, on the IO pool.
            handleIncomingLiveMessage(liveMsg, ctx)
        }
    }

    /** True when [msg] was received from the peer identified by [senderUserId]. */
    private fun isAuthoredBy(msg: ChatMessage, senderUserId: String): Boolean =
        !msg.isFromMe && msg.senderId == senderUserId

    /** Applies an incoming [wire] message to the message and chat state. */
    internal fun applyIncoming(
        liveMsg: chat.nco.app.data.net.LiveIncomingMessage,
        wire: WireMessage,
        persistedMediaLocalPath: String?,
    ) {
        // Every branch below acts on this conversation.
        val convId = liveMsg.conversationId
        // Live-location update frame: not stored as a message, only applied to the live location.
        if (wire.kind == "live_location_update") {
            // A live-location update is applied only when it carries a live id, a latitude and a
            // longitude. Otherwise it is dropped.
            val lid = wire.liveId
            val lat = wire.lat
            val lng = wire.lng
            // The end time passes through as is. A null liveUntil keeps each message's existing
            // end.
            if (lid != null && lat != null && lng != null) applyLiveLocation(lid, lat, lng, wire.liveUntil)
            // Update frames never become chat messages.
            return
        }
        // Edit frame: replace the target message's text and mark it edited.
        if (wire.kind == "edit_message") {
            // An edit without a target id is ignored.
            val target = wire.targetMessageId ?: return
            // A conversation this device does not have yields an empty list, and the lookup below
            // then finds nothing.
            val convMsgs = _messages.value[convId] ?: emptyList()
            // Only the author of a message may edit it.
            val original = convMsgs.find { it.id == target } ?: return
            // An edit from anyone other than the message's author is ignored.
            if (!isAuthoredBy(original, liveMsg.senderUserId)) return
            // Only the text and the edited flag change, as in the local editMessage.
            _messages.value = _messages.value + (convId to convMsgs.map { msg ->
                if (msg.id == target) msg.copy(text = wire.text, isEdited = true) else msg
            })
            // The chat preview follows the edit only when the target is the newest message.
            val lastNow = _messages.value[convId]?.lastOrNull()
            // Checked against the map after the update, which holds the same list order.
            if (lastNow?.id == target) {
                // Only the matching chat's preview changes.
                _chats.value = _chats.value.map { chat ->
                    if (chat.id == convId) chat.copy(lastMessage = wire.text) else chat
                }
            }
            // Saved so the edit survives a restart.
            persistPrefs()
            // An edit frame is not stored as a new message.
            return
        }

        // Delete-for-everyone frame: replace the target message with a tombstone.
        if (wire.kind == "delete_everyone") {
            // A delete without a target id is ignored.
            val target = wire.targetMessageId ?: return
            // The fixed tombstone text replaces the message text and, when the message is the
            // newest, the chat preview.
            val tombstone = "🚫 यह संदेश हटा दिया गया था"
            // A conversation this device does not have yields an empty list, so the delete is
            // ignored.
            val convMsgs = _messages.value[convId] ?: emptyList()
            // Only the author of a message may delete it for everyone.
            val original = convMsgs.find { it.id == target } ?: return
            // A delete from anyone other than the author is ignored.
            if (!isAuthoredBy(original, liveMsg.senderUserId)) return
            // The sticker emoji and media path are cleared. The id and timestamps stay, so the
            // message keeps its place in the chat.
            _messages.value = _messages.value + (convId to convMsgs.map { msg ->
                if (msg.id == target) msg.copy(text = tombstone, stickerEmoji = null, mediaUrl = null, isDeletedForEveryone = true)
                else msg
            })
            // The chat preview follows the delete only when the target is the newest message.
            val lastNowDel = _messages.value[convId]?.lastOrNull()
            // Only then does the chat list show the tombstone.
            if (lastNowDel?.id == target) {
                // Only the matching chat's preview changes.
                _chats.value = _chats.value.map { chat ->
                    if (chat.id == convId) chat.copy(lastMessage = tombstone) else chat
                }
            }
            // Saved so the tombstone survives a restart.
            persistPrefs()
            // A delete frame is not stored as a new message.
            return
        }

        // Deduplicate if message already exists
        if ((_messages.value[convId] ?: emptyList()).any { it.id == liveMsg.messageId }) return

        // The message type comes from wire.kind.
        val mappedType = when (wire.kind) {
            "image" -> MessageType.IMAGE
            "video" -> MessageType.VIDEO
            "voice", "audio" -> MessageType.VOICE_NOTE
            "document" -> MessageType.DOCUMENT
            "contact" -> MessageType.CONTACT
            "gif" -> MessageType.GIF
            "location", "live_location" -> MessageType.LOCATION
            "sticker" -> MessageType.DESI_STICKER
            else -> MessageType.TEXT
        }

        // The sender's time is used when it parses. A blank or unparseable sentAt (0) falls back
        // to the time of receipt.
        val nowLong = parseIso8601ToEpochMs(liveMsg.sentAt).takeIf { it > 0 } ?: System.currentTimeMillis()
        // The display label comes from that same time.
        val displayTimestamp = formatDisplayTime(nowLong)

        // Non-text payloads that look like raw wire JSON, are too long or are blank get a generic preview.
        val previewSource = if (mappedType == MessageType.TEXT) {
            // Text messages keep the wire text exactly as it arrived.
            wire.text
        } else {
            // For other kinds the text is trimmed before the checks below.
            val candidate = wire.text.trim()
            // Raw wire JSON or text longer than 500 characters is never shown as a caption. The
            // same rule applies when initialize restores messages.
            val looksLikeWire = candidate.startsWith("{\"v\":") || candidate.length > 500
            // For example, a video with caption "hi" shows "hi", and a video with an empty caption
            // shows the generic video label.
            when {
                // The generic preview for the type, using the wire name for documents.
                looksLikeWire -> previewFor(mappedType, "", wire.name)
                // A real caption is kept as the message text.
                candidate.isNotBlank() -> candidate
                else -> previewFor(mappedType, "", wire.name)
            }
        }

        // Incoming messages are stored as DELIVERED. The media path was already written by the
        // caller, and only a live-location share keeps its live id.
        val activeMsg = ChatMessage(
            id = liveMsg.messageId,
            conversationId = convId,
            senderId = liveMsg.senderUserId,
            senderName = liveMsg.senderName,
            isFromMe = false,
            messageType = mappedType,
            text = previewSource,
            voiceDurationSec = wire.duration,
            stickerEmoji = wire.stickerEmoji,
            stickerCaption = if (mappedType == MessageType.DESI_STICKER) (wire.name ?: wire.text) else null,
            stickerBgColor = wire.stickerBgColor,
            mediaUrl = persistedMediaLocalPath,
            timestamp = displayTimestamp,
            timestampMs = nowLong,
            deliveryState = DeliveryState.DELIVERED,
            mediaName = wire.name,
            mediaMime = wire.mime,
            latitude = wire.lat,
            longitude = wire.lng,
            // Only live-location shares carry a live id.
            liveLocationId = if (wire.kind == "live_location") wire.liveId else null,
            liveUntilMs = wire.liveUntil,
            contactName = wire.contactName,
            contactPhone = wire.contactPhone,
            isHd = wire.isHd
        )

        // Store message
        val updatedMsgs = _messages.value.toMutableMap()
        // Copied into a mutable map so only this conversation's list is replaced.
        val convMsgs = updatedMsgs[convId] ?: emptyList()
        // Appended at the end, so it becomes the chat's newest message.
        updatedMsgs[convId] = convMsgs + activeMsg
        // The map is published in one assignment.
        _messages.value = updatedMsgs

        // If this user soft-deleted the chat, a new incoming message should reopen it
        if (_deletedChatIds.value.contains(convId)) {
            // Reopening is persisted immediately rather than waiting for the debounced persistPrefs
            // below.
            _deletedChatIds.value = _deletedChatIds.value - convId
            // This is the only place an id leaves the deleted set, and it is written at once.
            sharedPreferences?.edit()?.putStringSet("deleted_chat_ids", _deletedChatIds.value)?.apply()
        }

        // Chat-list preview for the new message.
        val lastMsgText = previewFor(mappedType, previewSource, wire.name)

        // Existing chat: update preview, time and unread count. New chat: add it on top and
        // refresh the conversations from the server.
        val existingChat = _chats.value.find { it.id == convId }
        // An existing chat gets the new preview and time, one more unread message, and a peer user
        // id if it had none.
        if (existingChat != null) {
            // Only the matching chat changes.
            _chats.value = _chats.value.map { chat ->
                if (chat.id == convId) {
                    // A peerUserId already set is kept. Only a missing one is filled from the
                    // sender.
                    chat.copy(
                        lastMessage = lastMsgText,
                        lastMessageTime = displayTimestamp,
                        lastMessageTimestamp = nowLong,
                        unreadCount = chat.unreadCount + 1,
                        peerUserId = chat.peerUserId ?: liveMsg.senderUserId.takeIf { !it.isNullOrBlank() }
                    )
                } else chat
            }
        } else {
            // A message for an unknown conversation creates a chat titled with the sender's name,
            // with one unread message.
            val defaultPeerChat = ChatSummary(
                id = convId,
                title = liveMsg.senderName,
                lastMessage = lastMsgText,
                lastMessageTime = displayTimestamp,
                lastMessageTimestamp = nowLong,
                unreadCount = 1,
                deliveryState = DeliveryState.DELIVERED,
                peerUserId = liveMsg.senderUserId.takeIf { it.isNotBlank() }
            )
            // The new chat goes to the top of the list.
            _chats.value = listOf(defaultPeerChat) + _chats.value
            // The server list is then fetched for the chat's full details.
            fetchServerConversations()
        }
        // Saved after the message and the chat are both in place.
        persistPrefs()

        // Auto-translate incoming text into the user's language.
        val sourceText = wire.text
        // Only non-blank text messages are translated, and only while auto-translate is on.
        if (_autoTranslate.value && mappedType == MessageType.TEXT && sourceText.isNotBlank()) {
            // The target language tag comes from the code first and from the label when the code
            // has no tag.
            val targetLang = MessageTranslator.tagFor(_myLanguageCode.value)
                ?: MessageTranslator.tagFor(_myLanguage.value)
            // With no tag for either, no translation is attempted.
            if (targetLang != null) {
                // The handler gets the original text, the conversation and the message, so it can
                // attach the result to the right message.
                MessageTranslator.translateIfNeeded(sourceText, targetLang, onResult = IncomingTranslationHandler(sourceText, convId, liveMsg))
            }
        }
    }

    fun refreshGapporaContacts(query: String = "") {
        // An empty query is the default, used by initialize to load the directory.
        GapporaLiveClient.searchUsers(query, GapporaContactsHandler)
    }

    fun updateBluetoothDiscovery() {
        // Does nothing before initialize has stored a context.
        val context = appContext ?: return
        // Scanning runs only when discovery is allowed and a user id exists to advertise.
        if (_privacyNearbyDiscovery.value && GapporaLiveClient.currentUserId.isNotBlank()) {
            // start reports the resulting availability, which is stored for the UI.
            _bluetoothNearbyState.value = NearbyBleDiscovery.start(context, GapporaLiveClient.currentUserId)
        } else {
            // When discovery is off or there is no user id, the scanner is stopped.
            NearbyBleDiscovery.stop(context)
            // The state then reflects only whether Bluetooth could be used, not that it is
            // scanning.
            _bluetoothNearbyState.value = NearbyBleDiscovery.availability(context)
        }
    }

    fun refreshNearbyDevices() {
        // Refresh Bluetooth discovery and local Wi-Fi peers before asking the server
        updateBluetoothDiscovery()
        // Announces this device on the local network before reading the peers already known.
        LocalNetworkTransport.broadcastBeacon()
        // Local peers are shown with full signal, 100, and the "Local Wi-Fi" transport.
        val localPeers = LocalNetworkTransport.localPeers.value.map { localPeer ->
            NearbyPeerDevice(
                userId = localPeer.userId,
                username = localPeer.username,
                phoneNumber = localPeer.phoneNumber,
                carrier = "",
                deviceModel = "Offline Peer",
                signalStrength = 100,
                transport = "Local Wi-Fi"
            )
        }
        // With no local peers the current list is left as it is until the server replies.
        if (localPeers.isNotEmpty()) {
            // update applies the merge atomically.
            _nearbyDevices.update { existing ->
                // Local peers win over already known entries with the same user id
                val merged = LinkedHashMap<String, NearbyPeerDevice>()
                // Local peers are entered first, so they win over server entries with the same
                // user id.
                localPeers.forEach { merged[it.userId] = it }
                // For example, existing [A from the server, B] with local [A'] becomes [A', B].
                existing.forEach { if (!merged.containsKey(it.userId)) merged[it.userId] = it }
                // The map's insertion order becomes the list order: local peers first.
                merged.values.toList()
            }
        }

        // Merge local peers and online peers
        GapporaLiveClient.fetchNearbyDevices(NearbyWifiHandler(localPeers))
    }

    fun refreshInvitations() {
        // InvitationsHandler stores the result in _pendingInvitations.
        GapporaLiveClient.fetchInvitations(InvitationsHandler)
    }

    fun acceptInvitation(invitation: PendingInvitation, onReady: (String) -> Unit) {
        // onReady falls back to the invitation's own conversation id when the server returns none.
        GapporaLiveClient.respondToInvitation(invitation.id, true, AcceptInvitationCallback(invitation, onReady))
    }

    fun declineInvitation(invitationId: String) {
        // The handler receives the id so it can update the matching invitation.
        GapporaLiveClient.respondToInvitation(invitationId, false, DeclineInvitationCallback(invitationId))
    }

    // --- Modifiers

    fun setLanguage(code: String) {
        // The code is trimmed and lowercased before the catalog lookup.
        val cleanCode = code.trim().lowercase()
        // An unknown code changes nothing.
        val lang = LanguageCatalog.findByCode(cleanCode) ?: return
        // The catalog's own code and label are stored, not the raw input.
        _myLanguageCode.value = lang.code
        _myLanguage.value = lang.combinedLabel
        // Saved before the slower model and locale work below.
        persistPrefs()
        // Starts fetching the translation model for the new language.
        MessageTranslator.preinstallLanguageModel(lang.code)

        // Also apply as the app locale
        try {
            // The app's UI locale follows the chosen language.
            val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(lang.code)
            AppCompatDelegate.setApplicationLocales(appLocale)
        } catch (e: Exception) {
            // A locale failure is logged and does not undo the language change.
            Log.w("DemoDataRepository", "Failed to apply app locales: ${e.message}")
        }

        // The server's preferred language is updated only while signed in.
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            // The result is only logged.
            GapporaLiveClient.updateProfileOnServer(preferredLanguage = lang.code, onResult = ::logLanguageUpdate)
        }
    }

    fun forwardMessage(message: ChatMessage, targetConversationIds: List<String>) {
        // One time label for every target chat.
        val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        // Each target gets its own copy, save and send.
        targetConversationIds.forEach { targetId ->
            val currentList = _messages.value[targetId] ?: emptyList()
            // The copy gets a new id and loses its reactions and reply, is marked forwarded and
            // starts as PENDING_OFFLINE like any new send.
            val fwdMsg = message.copy(
                id = UUID.randomUUID().toString(),
                conversationId = targetId,
                senderId = "me",
                senderName = "Me",
                isFromMe = true,
                timestamp = timeFmt,
                reactions = emptyMap(),
                replyTo = null,
                isForwarded = true,
                deliveryState = DeliveryState.PENDING_OFFLINE
            )
            // Appended as the target chat's newest message.
            _messages.value = _messages.value + (targetId to (currentList + fwdMsg))
            // Only the target chat's preview changes.
            _chats.value = _chats.value.map { chat ->
                if (chat.id == targetId) {
                    // The preview is "Forwarded: " followed by the original text, whatever the
                    // message type.
                    chat.copy(lastMessage = "Forwarded: ${message.text}", lastMessageTime = timeFmt)
                } else chat
            }
            // Saved before sending so the copy can be retried after a restart.
            persistPrefs()
            // Sent like a new message, through a local peer or the server.
            transmitMessage(fwdMsg)
        }
    }

    /**
     * An unknown conversation returns without changing anything.
     */
    fun toggleReaction(conversationId: String, messageId: String, emoji: String) {
        val currentList = _messages.value[conversationId] ?: return
        // Only the chosen message changes.
        val newList = currentList.map { m ->
            if (m.id == messageId) {
                // A mutable copy, so the stored map is not changed in place.
                val reactions = m.reactions.toMutableMap()
                val count = reactions[emoji] ?: 0
                // An emoji already present is removed whatever its count. An absent one is added
                // with count 1.
                if (count > 0) {
                    reactions.remove(emoji)
                } else {
                    reactions[emoji] = 1
                }
                // The message gets the new reaction map.
                m.copy(reactions = reactions)
            } else m
        }
        // The map is replaced so collectors see the change.
        _messages.value = _messages.value + (conversationId to newList)
    }

    /**
     * Returns the new starred state, or false when the conversation or message does not exist.
     */
    fun toggleStarMessage(conversationId: String, messageId: String): Boolean {
        // An unknown conversation returns false.
        val list = _messages.value[conversationId] ?: return false
        var newState = false
        val updated = list.map { m ->
            if (m.id == messageId) {
                // Set inside the lambda so it can be returned after the map.
                newState = !m.isStarred
                m.copy(isStarred = newState)
            } else m
        }
        // The map is replaced so collectors see the change.
        _messages.value = _messages.value + (conversationId to updated)
        return newState
    }

    // Toggles a simple offline Hindi/English translation on and off
    fun translateMessage(conversationId: String, messageId: String) {
        // An unknown conversation returns without changing anything.
        val list = _messages.value[conversationId] ?: return
        val updated = list.map { m ->
            if (m.id == messageId) {
                // Toggles: a message without a translation gets one, and a translated message
                // loses it.
                if (m.translatedText == null) {
                    // Any character in the Devanagari block, U+0900 to U+097F, marks the text as
                    // Hindi.
                    val isHindi = m.text.any { it in '\u0900' until '\u0980' }
                    val translated = if (isHindi) {
                        translateHindiToEnglishSimple(m.text)
                    } else {
                        translateEnglishToHindiSimple(m.text)
                    }
                    // translatedFrom records the detected source language.
                    m.copy(translatedText = translated, translatedFrom = if (isHindi) "Hindi" else "English")
                } else {
                    // Clearing the translation also clears its source language.
                    m.copy(translatedText = null, translatedFrom = null)
                }
            } else m
        }
        // The map is replaced so collectors see the change.
        _messages.value = _messages.value + (conversationId to updated)
    }

    /**
     * Offline translation for a fixed set of phrases only. Each one is replaced in turn.
     */
    private fun translateHindiToEnglishSimple(text: String): String {
        val cleaned = text
            .replace("\u0928\u092e\u0938\u094d\u0924\u0947", "Hello")
            .replace("\u0927\u0928\u094d\u092f\u0935\u093e\u0926", "Thank you")
            .replace("\u0939\u093e\u0901", "Yes")
            .replace("\u0928\u0939\u0940\u0902", "No")
            .replace("\u0936\u0941\u092d \u092a\u094d\u0930\u092d\u093e\u0924", "Good morning")
            .replace("\u0936\u0941\u092d \u0930\u093e\u0924\u094d\u0930\u093f", "Good night")
            .replace("\u092d\u093e\u0908", "Brother")
        // When nothing matched, the original text is returned with a prefix; otherwise the
        // replaced text gets a trailing marker.
        return if (cleaned == text) "(English) $text" else "$cleaned (Translated)"
    }

    /**
     * The English side uses case-sensitive replacements for a few phrases.
     */
    private fun translateEnglishToHindiSimple(text: String): String {
        val cleaned = text
            .replace("Hello", "\u0928\u092e\u0938\u094d\u0924\u0947")
            .replace("hello", "\u0928\u092e\u0938\u094d\u0924\u0947")
            .replace("Thank you", "\u0927\u0928\u094d\u092f\u0935\u093e\u0926")
            .replace("thanks", "\u0927\u0928\u094d\u092f\u0935\u093e\u0926")
            .replace("Good morning", "\u0936\u0941\u092d \u092a\u094d\u0930\u092d\u093e\u0924")
            .replace("Good night", "\u0936\u0941\u092d \u0930\u093e\u0924\u094d\u0930\u093f")
            .replace("Ok", "\u0920\u0940\u0915 \u0939\u0948")
            .replace("ok", "\u0920\u0940\u0915 \u0939\u0948")
        // As on the Hindi side, unmatched text gets a prefix and matched text a trailing marker,
        // both in Devanagari.
        return if (cleaned == text) {
            "(\u0939\u093f\u0902\u0926\u0940) $text"
        } else {
            "$cleaned (\u0905\u0928\u0941\u0935\u093e\u0926\u093f\u0924)"
        }
    }

    /**
     * Finishes onboarding with the typed name and phone, then starts the local transport and
     * registration.
     */
    fun completeOnboarding(name: String, phone: String, languageCode: String) {
        // The name is trimmed before it is stored.
        _myUserName.value = name.trim()
        // The phone number is trimmed before it is stored.
        _myPhoneNumber.value = phone.trim()
        // A blank code leaves the current language unchanged.
        if (languageCode.isNotBlank()) {
            // The catalog lookup decides whether the code is used.
            val language = LanguageCatalog.findByCode(languageCode)
            // An unknown code leaves the language unchanged.
            if (language != null) {
                _myLanguageCode.value = language.code
                _myLanguage.value = language.combinedLabel
                // The UI locale follows the chosen language, as in setLanguage.
                try {
                    val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(language.code)
                    // Applies the locale to the whole app.
                    AppCompatDelegate.setApplicationLocales(appLocale)
                } catch (e: Exception) {
                    Log.w("DemoDataRepository", "Failed to apply app locales: ${e.message}")
                }
            }
        }
        // initialize restores this flag only when the phone is also verified, and this method does
        // not set verification.
        _isOnboarded.value = true

        // Store typed phone into active SIM slot
        val activeIdx = _activeSimSlot.value - 1
        // The typed number is stored in the active slot, whose zero-based index is the active slot
        // minus 1.
        _simSlots.value = _simSlots.value.map {
            // Only the active slot changes.
            if (it.slotIndex == activeIdx) it.copy(phoneNumber = phone.trim()) else it
        }

        // Saved before the network work below.
        persistPrefs()

        // Start local network transport
        appContext?.let { ctx ->
            val userId = GapporaLiveClient.currentUserId.ifBlank {
                // Falls back to the saved user id when the live client has none yet.
                sharedPreferences?.let { p -> SecureStorageManager.safeGetString(p, "gappora_user_id", "") } ?: ""
            }
            // The transport is started with the new name and phone, so local peers see them.
            LocalNetworkTransport.start(
                context = ctx,
                userId = userId,
                username = name.trim(),
                phoneNumber = phone.trim()
            )
        }

        // Sync registration with backend
        syncRegistrationWithBackend()
    }

    /**
     * Updates only what was supplied: a blank name or bio, or a null avatar or phone, leaves that
     * field unchanged.
     */
    fun updateProfile(name: String, bio: String, avatarUri: String? = null, phone: String? = null) {
        // A blank name keeps the current name.
        if (name.isNotBlank()) {
            _myUserName.value = name
        }
        // A blank bio keeps the current bio.
        if (bio.isNotBlank()) {
            _myBio.value = bio
        }
        // A null avatar keeps the current one. removeAvatar is the way to clear it.
        if (avatarUri != null) {
            _myAvatarUri.value = avatarUri
        }
        // Compared before the flow is updated. Only a changed number is sent to the server.
        val phoneChanged = !phone.isNullOrBlank() && phone.trim() != _myPhoneNumber.value
        // A non-blank phone replaces the profile number and the active slot's number.
        if (!phone.isNullOrBlank()) {
            // Stored trimmed.
            _myPhoneNumber.value = phone.trim()
            // Sync phone to active SIM slot
            val activeIdx = _activeSimSlot.value - 1
            // Only the active slot, at index active slot minus 1, takes the new number.
            _simSlots.value = _simSlots.value.map {
                if (it.slotIndex == activeIdx) it.copy(phoneNumber = phone.trim()) else it
            }
        }
        // Saved before the transport restart and the server push.
        persistPrefs()
        // Restart LocalNetworkTransport with the updated identity
        appContext?.let { ctx ->
            val userId = GapporaLiveClient.currentUserId.ifBlank {
                // Falls back to the saved user id when the live client has none.
                sharedPreferences?.let { p -> SecureStorageManager.safeGetString(p, "gappora_user_id", "") } ?: ""
            }
            // Restarted so local peers see the new name and phone.
            LocalNetworkTransport.start(
                context = ctx,
                userId = userId,
                username = _myUserName.value,
                phoneNumber = _myPhoneNumber.value
            )
        }
        // Push updated name/phone to backend
        pushProfileToServer(name, if (phoneChanged) phone!!.trim() else "")
    }

    fun consumeProfileSyncMessage() {
        // Called by the UI after it has shown the sync message.
        _profileSyncMessage.value = null
    }

    fun setMyCountry(country: String) {
        _myCountry.value = country
        // Written directly under "my_country"; performDiskPersist does not save it.
        sharedPreferences?.edit()?.putString("my_country", country)?.apply()
    }

    private fun pushProfileToServer(name: String, newPhone: String) {
        // Without a session, the profile is sent through registration instead of a profile update.
        if (GapporaLiveClient.accessToken.isBlank()) {
            syncRegistrationWithBackend()
            // Returns so the update call below is not made.
            return
        }
        // Nothing changed, so nothing is sent.
        if (name.isBlank() && newPhone.isBlank()) return
        val activeIdx = _activeSimSlot.value - 1
        // The active slot's carrier name is sent with the profile. A missing slot sends an empty
        // string.
        val simOperator = _simSlots.value.firstOrNull { it.slotIndex == activeIdx }?.carrierName ?: ""
        // ProfileSyncHandler reports the outcome, presumably through _profileSyncMessage.
        GapporaLiveClient.updateProfileOnServer(name, newPhone, simOperator, onResult = ProfileSyncHandler)
    }

    fun removeAvatar() {
        // Clears the avatar; the null URI removes the key at the next save.
        _myAvatarUri.value = null
        // Saved so the avatar stays removed after a restart.
        persistPrefs()
    }

    fun updateLanguage(lang: String, autoTrans: Boolean) {
        // Only the label changes. _myLanguageCode stays, and initialize rebuilds the label from
        // the code on the next launch.
        _myLanguage.value = lang
        _autoTranslate.value = autoTrans
        // Saved with the auto-translate flag.
        persistPrefs()
    }

    fun updatePrivacySettings(
        presence: Boolean,
        meshRelay: Boolean,
        nearbyDiscovery: Boolean,
        groupInvites: Boolean,
        readReceipts: Boolean
    ) {
        // All five flags are replaced together.
        _privacyPresence.value = presence
        _privacyMeshRelay.value = meshRelay
        // Changing this flow also fires the collector started in initialize, which calls
        // updateBluetoothDiscovery.
        _privacyNearbyDiscovery.value = nearbyDiscovery
        _privacyGroupInvites.value = groupInvites
        _privacyReadReceipts.value = readReceipts
        // Saved before the server call and the Bluetooth update.
        persistPrefs()
        // Sync with backend immediately
        GapporaLiveClient.setNearbyDiscoveryOnServer(nearbyDiscovery)
        // Applies the discovery flag right away. The collector may call it again.
        updateBluetoothDiscovery()
    }

    fun setActiveSimSlot(slot: Int) {
        // One-based slot number, saved as text.
        _activeSimSlot.value = slot
        // Sync profile phone number to the newly active SIM's number
        val targetSlot = _simSlots.value.firstOrNull { it.slotIndex == slot - 1 }
        // A slot without a number leaves the profile phone unchanged.
        if (targetSlot != null && targetSlot.phoneNumber.isNotBlank()) {
            // The active SIM's number becomes the profile phone.
            _myPhoneNumber.value = targetSlot.phoneNumber.trim()
        }
        // Saved before registration reads these values.
        persistPrefs()
        // Sync registration with backend
        syncRegistrationWithBackend()
    }

    fun setNearbyDiscoveryEnabled(enabled: Boolean) {
        // Also fires the collector from initialize.
        _privacyNearbyDiscovery.value = enabled
        persistPrefs()
        // The server is told so other users' nearby lists follow this setting.
        GapporaLiveClient.setNearbyDiscoveryOnServer(enabled)
        // Starts or stops Bluetooth scanning to match the new value.
        updateBluetoothDiscovery()
        // Turning discovery on restarts the Wi-Fi transport and refreshes the nearby list.
        if (enabled) {
            // Without a context the transport is not restarted.
            appContext?.let { ctx ->
                val userId = GapporaLiveClient.currentUserId.ifBlank {
                    // Falls back to the saved user id when the live client has none.
                    sharedPreferences?.let { p -> SecureStorageManager.safeGetString(p, "gappora_user_id", "") } ?: ""
                }
                // Restarted with the current name and phone.
                LocalNetworkTransport.start(
                    context = ctx,
                    userId = userId,
                    username = _myUserName.value,
                    phoneNumber = _myPhoneNumber.value
                )
                // Refreshes the nearby list once the transport is running.
                refreshNearbyDevices()
            }
        } else {
            // Turning discovery off stops the Wi-Fi transport.
            LocalNetworkTransport.stop()
            // The shown nearby list is cleared.
            _nearbyDevices.value = emptyList()
        }
    }

    /** Enable Bluetooth discovery only while app is in foreground. */
    fun setAppForegroundState(isForeground: Boolean) {
        // The transport is always told the foreground state, even when discovery is off.
        LocalNetworkTransport.setForegroundState(isForeground)
        // Returning to the foreground restarts scanning and refreshes the nearby list only while
        // discovery is allowed.
        if (isForeground && _privacyNearbyDiscovery.value) {
            // Restarts Bluetooth scanning.
            updateBluetoothDiscovery()
            // Refreshes the nearby list.
            refreshNearbyDevices()
        } else if (!isForeground) {
            // Going to the background always stops Bluetooth scanning.
            appContext?.let { ctx -> NearbyBleDiscovery.stop(ctx) }
        }
    }

    fun setAppTheme(theme: AppThemeMode) {
        // The theme applies at once, and persistPrefs saves its enum name.
        _appTheme.value = theme
        // Saved so the theme survives a restart.
        persistPrefs()
    }

    fun setChatWallpaper(type: ChatWallpaperType, customUri: String? = null) {
        // The wallpaper type applies at once.
        _chatWallpaper.value = type
        // A null customUri keeps the previous image. setChatWallpaperUri is the way to clear it.
        if (customUri != null) {
            _customWallpaperUri.value = customUri
        }
        // Saved so the wallpaper survives a restart.
        persistPrefs()
    }

    /** Sets or clears (null) the gallery image of the chat wallpaper. */
    fun setChatWallpaperUri(uri: String?) {
        // null clears the gallery image.
        _customWallpaperUri.value = uri
        // Saved so the change survives a restart.
        persistPrefs()
    }

    fun togglePinChats(conversationIds: Set<String>) {
        // All chats toggled in one call share the same pinTimestamp.
        val now = System.currentTimeMillis()
        // Only the selected chats change.
        _chats.value = _chats.value.map {
            if (it.id in conversationIds) {
                val newPinned = !it.isPinned
                // Each selected chat flips on its own, so a mixed selection swaps states. An
                // unpinned chat has pinTimestamp 0.
                it.copy(isPinned = newPinned, pinTimestamp = if (newPinned) now else 0L)
            } else it
        }
        // Saved so the pins survive a restart.
        persistPrefs()
    }

    fun toggleArchiveChats(conversationIds: Set<String>) {
        // Each selected chat flips on its own, so a mixed selection swaps its archived states.
        _chats.value = _chats.value.map {
            if (it.id in conversationIds) it.copy(isArchived = !it.isArchived) else it
        }
        // Saved so the change survives a restart.
        persistPrefs()
    }

    fun toggleMuteChat(conversationId: String) {
        // Only the given chat flips its muted state.
        _chats.value = _chats.value.map {
            if (it.id == conversationId) it.copy(isMuted = !it.isMuted) else it
        }
        // Saved so the change survives a restart.
        persistPrefs()
    }

    /** Parses an ISO 8601 timestamp to epoch milliseconds; returns 0 when blank or unparseable. */
    fun parseIso8601ToEpochMs(isoStr: String?): Long {
        // A blank or null string returns 0 at once.
        if (isoStr.isNullOrBlank()) return 0L
        // Tries three parsers in turn, from strictest to loosest.
        return try {
            // Instant.parse accepts UTC strings ending in Z.
            Instant.parse(isoStr).toEpochMilli()
        } catch (e: Exception) {
            // When that fails, an offset form is tried next.
            try {
                // OffsetDateTime.parse accepts explicit offsets such as +05:30.
                OffsetDateTime.parse(isoStr).toInstant().toEpochMilli()
            } catch (e2: Exception) {
                // The last attempt is a loose fallback.
                try {
                    // Reads the date and time without a zone, as UTC.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    // Times without a zone are read as UTC.
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    // Cuts off fractional seconds and ends the string with Z, which the next line
                    // removes again.
                    val cleanStr = if (isoStr.contains(".")) isoStr.substringBefore(".") + "Z" else isoStr
                    // After every Z is removed, a value with fractional seconds and no zone still
                    // parses.
                    val date = sdf.parse(cleanStr.replace("Z", ""))
                    // A null parse result gives 0.
                    date?.time ?: 0L
                } catch (e3: Exception) {
                    // Every failure ends in 0, which callers treat as "no time".
                    0L
                }
            }
        }
    }

    /** Formats a timestamp as a relative chat display time. */
    fun formatDisplayTime(epochMs: Long): String {
        // Zero or negative times mean "no time" and show as "Active".
        if (epochMs <= 0) return "Active"
        val now = System.currentTimeMillis()
        // Positive when the message is in the past.
        val diff = now - epochMs

        val nowCal = Calendar.getInstance()
        val msgCal = Calendar.getInstance()
        // The message's calendar fields are read in the device time zone.
        msgCal.timeInMillis = epochMs

        // Same year and same day of the year means today.
        val isSameDay = nowCal.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR) &&
                        nowCal.get(Calendar.DAY_OF_YEAR) == msgCal.get(Calendar.DAY_OF_YEAR)
        if (isSameDay) {
            // Today's messages show a clock time, such as 3:07 PM.
            return SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochMs))
        }

        // Moves the "now" calendar back one day. Calendar handles the year boundary, so the first
        // of January goes back to the 31st of December.
        nowCal.add(Calendar.DAY_OF_YEAR, -1)
        // Same test as above, against the moved calendar.
        val isYesterday = nowCal.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR) &&
                          nowCal.get(Calendar.DAY_OF_YEAR) == msgCal.get(Calendar.DAY_OF_YEAR)
        if (isYesterday) {
            // Yesterday's messages show the word "Yesterday".
            return "Yesterday"
        }

        // Up to six days old shows the weekday name. A future time on another day fails diff >= 0
        // and falls through to the date.
        if (diff >= 0 && diff <= 6 * 24 * 60 * 60 * 1000L) {
            // The weekday name in the device locale.
            return SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(epochMs))
        }

        // Older or future messages show a short day/month/year date.
        return SimpleDateFormat("d/M/yy", Locale.getDefault()).format(Date(epochMs))
    }

    // Chat filtering, locking and blocking, SIM and OTP handling, contact lookup,
    // and channel post handling.
    fun sortAndFilterChats(
        chats: List<ChatSummary>,
        filter: String,
        searchQuery: String,
        lockedChatIds: Set<String>,
        showLockedOnly: Boolean,
        includeArchived: Boolean = false
    ): List<ChatSummary> {
        // The query is trimmed, so a query of only spaces counts as no search.
        val trimmed = searchQuery.trim()
        // Searching turns off the filter chips below.
        val searching = trimmed.isNotBlank()

        // Every rule below must pass for a chat to be kept.
        val filtered = chats.filter { chat ->
            if (!includeArchived && chat.isArchived) return@filter false
            // The archived view shows only archived chats, and the normal view shows none of them.
            if (includeArchived && !chat.isArchived) return@filter false

            // A chat counts as locked by its own flag or by the id set passed in.
            val isLocked = chat.isLocked || lockedChatIds.contains(chat.id)

            // The locked view shows only locked chats.
            if (showLockedOnly && !isLocked) return@filter false
            // The normal view hides locked chats.
            if (!showLockedOnly && isLocked) return@filter false

            // Filter chips apply only in the normal view and only when not searching.
            if (!showLockedOnly && !searching) {
                // "Unread", "Groups" and "Official" narrow the list. Any other filter keeps every
                // chat.
                when (filter) {
                    "Unread" -> if (chat.unreadCount <= 0) return@filter false
                    "Groups" -> if (!chat.isGroup) return@filter false
                    "Official" -> if (!chat.isOfficial) return@filter false
                }
            }

            // Search matches the title and last message in any case, and the phone number as a
            // plain substring.
            if (searching) {
                // A chat matches when any of the three fields contains the query.
                chat.title.contains(trimmed, ignoreCase = true) ||
                    chat.lastMessage.contains(trimmed, ignoreCase = true) ||
                    chat.phoneNumber?.contains(trimmed) == true
            } else {
                // With no search every chat that passed the rules above is kept.
                true
            }
        }

        // The order comes from compareChats.
        return filtered.sortedWith { a, b -> compareChats(a, b) }
    }

    fun toggleLockChats(conversationIds: Set<String>) {
            // Each id flips on its own, so a mixed selection swaps states.
            val current = _lockedChatIds.value.toMutableSet()
            // Adds ids that are not locked and removes ids that are.
            conversationIds.forEach { id ->
                if (current.contains(id)) current.remove(id) else current.add(id)
            }
            // The new set is published before the chats are rewritten.
            _lockedChatIds.value = current
            // Rewrites isLocked for every chat, so the flag always mirrors the set.
            _chats.value = _chats.value.map { chat ->
                chat.copy(isLocked = current.contains(chat.id))
            }
        // Saved so the locks survive a restart.
        persistPrefs()
    }

    fun toggleLockChat(conversationId: String) {
        // Reuses the batch path with a single id.
        toggleLockChats(setOf(conversationId))
    }

    fun clearAllLockedChats() {
        // The set is captured before it is cleared, to find which chats to unlock.
        val locked = _lockedChatIds.value
        // Clears every lock.
        _lockedChatIds.value = emptySet()
        // Unlocks chats flagged locked or listed in the old set.
        _chats.value = _chats.value.map { chat ->
            if (chat.isLocked || locked.contains(chat.id)) chat.copy(isLocked = false) else chat
        }
        // Saved so the change survives a restart.
        persistPrefs()
    }

    fun isChatLocked(conversationId: String): Boolean {
        // Checks the set, not the chat's flag.
        return _lockedChatIds.value.contains(conversationId)
    }

    fun toggleBlockContact(conversationId: String) {
        // A mutable copy of the current set.
        val currentBlocked = _blockedContactIds.value.toMutableSet()
        // Worked out before the set changes, so the server call below matches the new state.
        val willBeBlocked = !currentBlocked.contains(conversationId)
        // Flips the chat id in the set.
        if (currentBlocked.contains(conversationId)) {
            // An already blocked chat is unblocked.
            currentBlocked.remove(conversationId)
        } else {
            // A chat that is not blocked gets blocked.
            currentBlocked.add(conversationId)
        }
        // The new set is published.
        _blockedContactIds.value = currentBlocked

        // Update in-memory UI chat status immediately
        val updatedChats = _chats.value.map { chat ->
            if (chat.id == conversationId) {
                // Only this chat's flag is rewritten.
                chat.copy(isBlocked = currentBlocked.contains(conversationId))
            } else chat
        }
        // The updated list is published.
        _chats.value = updatedChats

        // Saved before the server call.
        persistPrefs()

        // Sync the block/unblock with the backend, for the chat's peer (groups have none)
        val peerUserId = _chats.value.firstOrNull { it.id == conversationId }?.peerUserId?.takeIf { it.isNotBlank() } ?: return
        // Blocking and unblocking use separate server calls.
        if (willBeBlocked) {
            // The result is only logged, so a failure leaves the local state unchanged.
            GapporaLiveClient.blockUser(peerUserId, { success ->
                android.util.Log.d("DemoDataRepository", "Backend user block synced: ${success}")
            })
        } else {
            // The result is only logged, as for blocking.
            GapporaLiveClient.unblockUser(peerUserId, { success ->
                android.util.Log.d("DemoDataRepository", "Backend user unblock synced: ${success}")
            })
        }
    }

    fun requestOtp(
        phoneNumber: String,
        onSuccess: (Int, String?) -> Unit,
        onError: (String) -> Unit
    ) {
        // The active slot's carrier goes with the OTP request. A missing slot falls back to a
        // fixed carrier string.
        val activeSlot = _simSlots.value.firstOrNull { it.slotIndex == activeSimSlot.value - 1 }
        // The carrier name of the active slot.
        val carrier = activeSlot?.carrierName ?: "Jio 5G"

        // The server URL is passed explicitly, so the request goes to the address currently set.
        GapporaLiveClient.requestOtp(
            baseUrl = _serverBaseUrl.value,
            phoneNumber = phoneNumber,
            carrier = carrier,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun verifyOtp(
        phoneNumber: String,
        otp: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The active slot, at index active slot minus 1.
        val activeSlot = _simSlots.value.firstOrNull { it.slotIndex == activeSimSlot.value - 1 }
        // Falls back to a fixed carrier string when there is no slot.
        val carrierName = activeSlot?.carrierName ?: "Jio 5G"
        // The device model goes to the server with the sign-in.
        val deviceModel = android.os.Build.MODEL ?: "Android Device"
        // The OS version goes to the server with the sign-in.
        val deviceOs = "Android ${android.os.Build.VERSION.RELEASE}"
        // Built from the carrier name and the last 8 digits of the phone. For example, "+1 555
        // 0100 123" has digits 15550100123 and ends in 50100123.
        val deviceId = "nco-${activeSlot?.carrierName ?: "mobile"}-${phoneNumber.filter { it.isDigit() }.takeLast(8)}"

        // On success the session is saved and the socket started through onDeviceRegistered before
        // the phone is marked verified and saved.
        GapporaLiveClient.verifyOtp(
            baseUrl = _serverBaseUrl.value,
            phoneNumber = phoneNumber,
            otp = otp,
            username = _myUserName.value.ifBlank { "Mobile User" },
            carrier = carrierName,
            simSlot = activeSimSlot.value,
            deviceModel = deviceModel,
            osVersion = deviceOs,
            deviceFingerprint = deviceId,
            onSuccess = { serverDeviceId, userId, token ->
                onDeviceRegistered(token, userId, serverDeviceId)
                _myPhoneNumber.value = phoneNumber
                _isPhoneVerified.value = true
                persistPrefs()
                onSuccess()
            },
            onError = { err ->
                onError(err)
            }
        )
    }

fun isContactBlocked(conversationId: String): Boolean {
    // Checks the set of blocked chat ids.
    return _blockedContactIds.value.contains(conversationId)
}

    fun isContactSaved(userId: String, phoneNumber: String = ""): Boolean {
        // A blank user id is never a saved contact.
        if (userId.isBlank()) return false
        // The official account counts as saved.
        if (userId == "gappora-official" || userId == "official-gappora") return true
        // User explicitly saved with a phone number locally
        if (phoneNumber.isNotBlank() && localContactName(phoneNumber).isNotBlank()) return true
        // In the matched contacts list
        if (_matchedContacts.value.any {
                // A matched contact counts by user id or by the last ten digits of the phone
                // number.
                it.userId == userId || (phoneNumber.isNotBlank() && last10Digits(it.phoneNumber) == last10Digits(phoneNumber))
            }) return true
        // A matching one-to-one chat counts if its number is saved locally or it is official
        val chat = _chats.value.firstOrNull { it.peerUserId == userId || it.id == userId || (phoneNumber.isNotBlank() && it.phoneNumber?.isNotBlank() == true && last10Digits(it.phoneNumber!!) == last10Digits(phoneNumber)) }
        // Groups are skipped. A one-to-one chat counts when its number is in the address book or
        // the chat is official.
        if (chat != null && !chat.isGroup) {
            // An empty string when the chat has no number.
            val ph = chat.phoneNumber ?: ""
            // The number must be in the address book.
            if (ph.isNotBlank() && localContactName(ph).isNotBlank()) return true
            // Official chats count even without a saved number.
            if (chat.isOfficial) return true
        }
        // In directory AND device contacts (device-level save confirmed)
        val dir = _gapporaDirectoryContacts.value.firstOrNull {
            // Matched by user id or by the last ten digits.
            it.userId == userId || (phoneNumber.isNotBlank() && last10Digits(it.phoneNumber) == last10Digits(phoneNumber))
        }
        // A directory entry counts only when its number is also in the address book.
        return dir != null && localContactName(dir.phoneNumber).isNotBlank()
    }

    private fun isValidUuid(str: String): Boolean {
        // UUID.fromString throws IllegalArgumentException for malformed input, which becomes
        // false.
        return try {
            // Parses only to validate. The result is discarded.
            UUID.fromString(str)
            // Reached when parsing succeeded.
            true
        } catch (e: Exception) {
            // Any parse failure means false.
            false
        }
    }

    fun handleIncomingChannelPost(post: chat.nco.app.data.net.ServerChannelPost) {
        // Posts already stored for the channel, or an empty list.
        val currentPosts = _channelPosts.value[post.channelId] ?: emptyList()
        // A post already stored is ignored.
        if (currentPosts.any { it.id == post.id }) return // Already exists

        // The time shown is the time of receipt, not the post's creation time.
        val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        // Live posts start with one view and are shown as admin posts.
        val newPost = ChannelPost(
            id = post.id,
            channelId = post.channelId,
            text = post.content,
            mediaUrl = post.mediaUrl.takeIf { it.isNotBlank() },
            timestamp = timeFmt,
            views = 1,
            reactions = post.reactions,
            isFromAdmin = true
        )
        // Copied into a mutable map so only this channel's list is replaced.
        val updatedMap = _channelPosts.value.toMutableMap()
        // Appended after the existing posts.
        updatedMap[post.channelId] = currentPosts + newPost
        // Published in one assignment.
        _channelPosts.value = updatedMap

        // Update the channel summary to show latest post
        val updatedChannels = _channels.value.map { ch ->
            if (ch.id == post.channelId) {
                // The channel summary shows the new post and the time of receipt.
                ch.copy(lastPostText = post.content, lastPostTime = timeFmt)
            } else ch
        }
        _channels.value = updatedChannels

        // Saved so the post survives a restart.
        persistPrefs()
    }

    fun resolveUserIds(inputIds: List<String>): List<String> {
        // Built in input order, with duplicates removed at the end.
        val resolved = mutableListOf<String>()
        val allChats = _chats.value
        // Directory and matched contacts are searched together.
        val allContactsList = _gapporaDirectoryContacts.value + _matchedContacts.value
        
        // Lookup maps by chat id, phone number and user id
        val chatsById = allChats.associateBy { it.id }
        // associateBy keeps the last entry for a repeated key, so a phone number in both lists
        // resolves to the matched-contact entry.
        val contactsByPhone = allContactsList.associateBy { it.phoneNumber }
        // Include both synced + matched so we validate against ALL real users
        val contactsById = allContactsList.associateBy { it.userId }
        // The user's own id is never resolved, so a creator is not added as a member.
        val myId = GapporaLiveClient.currentUserId
        
        inputIds.forEach { inputIdRaw ->
            val trimmed = inputIdRaw.trim()
            // Blank entries and the user's own id are skipped.
            if (trimmed.isBlank() || trimmed == myId) return@forEach
            
            // Case 1: Already a valid contact directory userId
            if (contactsById.containsKey(trimmed)) {
                // A known user id is taken as is.
                resolved.add(trimmed)
                return@forEach
            }
            
            // Case 2: Is it a local Chat ID? Resolve it to the peer's userId or phoneNumber
            val chat = chatsById[trimmed]
            // A chat id is turned into the peer's user id, or into the user id of the contact with
            // the chat's phone number.
            if (chat != null) {
                // If it's a direct 1:1 chat, add the peer's userId directly (skip self)
                if (!chat.peerUserId.isNullOrBlank() && chat.peerUserId != myId) {
                    // The peer of a one-to-one chat.
                    resolved.add(chat.peerUserId!!)
                    return@forEach
                }
                // Fall back: find the contact by phoneNumber and use their userId
                if (!chat.phoneNumber.isNullOrBlank()) {
                    // Looks up the chat's phone number in the contacts.
                    val foundByPhone = contactsByPhone[chat.phoneNumber]
                    if (foundByPhone != null && foundByPhone.userId != myId) {
                        // The user id of the contact with that number.
                        resolved.add(foundByPhone.userId)
                        return@forEach
                    }
                }
            }
            
            // Case 3: Accept a raw UUID
            if (isValidUuid(trimmed) && trimmed != myId) {
                // An unknown id that is a valid UUID is taken as a raw user id.
                resolved.add(trimmed)
            }
        }
        
        // distinct keeps the first occurrence of each id, in input order.
        return resolved.distinct()
    }

    fun fetchGroupDetails(conversationId: String, onResult: (GroupDetails?) -> Unit) {
        // Any error detail is dropped. The caller receives null on failure.
        GapporaLiveClient.fetchGroupDetails(conversationId) { details, _ ->
            onResult(details)
        }
    }

    fun fetchBroadcastDeliveries(conversationId: String, messageId: String, onResult: (GapporaLiveClient.MessageDeliveries?) -> Unit) {
        // Without a session nothing can be asked of the server.
        val tokenBlank = GapporaLiveClient.accessToken.isBlank()
        // Signed out, a summary is made up locally.
        if (tokenBlank) {
            // The broadcast chat supplies the member count.
            val broadcastChat = _chats.value.find { it.id == conversationId }
            // The member count, or 2 when the chat or its count is missing.
            val total = broadcastChat?.memberCount ?: 2
            // Reports every recipient as delivered.
            onResult(
                GapporaLiveClient.MessageDeliveries(
                    messageId = messageId,
                    deliveries = emptyList(),
                    summary = mapOf("total" to total, "delivered" to total)
                )
            )
            // Returns so no server call is made.
            return
        }
        // The failure detail is dropped. The caller receives null.
        GapporaLiveClient.fetchMessageDeliveries(
            conversationId,
            messageId,
            { deliveries -> onResult(deliveries) },
            { _ -> onResult(null) }
        )
    }

    fun addGroupMembers(conversationId: String, userIds: List<String>, onComplete: (Boolean) -> Unit) {
        // The callback receives onComplete so it can report the outcome.
        GapporaLiveClient.addGroupMembers(conversationId, userIds, AddGroupMembersCallback(onComplete))
    }

    fun removeGroupMember(conversationId: String, userId: String, onComplete: (Boolean) -> Unit) {
        // The handler receives onComplete so it can report the outcome.
        GapporaLiveClient.removeGroupMember(conversationId, userId, RemoveGroupMemberHandler(onComplete))
    }

    fun updateGroupMemberRole(conversationId: String, userId: String, role: String, onComplete: (Boolean) -> Unit) {
        // Any error text is dropped. Only the success flag is reported.
        GapporaLiveClient.updateGroupMemberRole(conversationId, userId, role) { success, _ ->
            onComplete(success)
        }
    }

    fun leaveGroup(conversationId: String, onComplete: (Boolean) -> Unit) {
        // The chat is removed on this device only after the server confirms.
        GapporaLiveClient.leaveGroup(conversationId) { success, _ ->
            if (success) {
                // Only the chat is removed; its messages stay in _messages.
                _chats.update { chats -> chats.filter { it.id != conversationId } }
                // Saved so the removal survives a restart.
                persistPrefs()
            }
            // Reported for both outcomes.
            onComplete(success)
        }
    }

    fun joinGroupViaLink(groupId: String, onDone: (Boolean, String?) -> Unit) {
        // Passes the server's outcome straight through.
        GapporaLiveClient.joinGroup(groupId) { success, error ->
            onDone(success, error)
        }
    }

    fun joinCommunityViaLink(communityId: String, onDone: (Boolean, String?) -> Unit) {
        // The first group of a known community, or null.
        val originalGroupId = _communities.value.find { it.id == communityId }?.groupIds?.firstOrNull()
        // Only the first group of a known community is joined. The invite bubble toasts the
        // message for either outcome, so each outcome has one, handed over on the main thread.
        if (originalGroupId != null) {
            joinCommunityGroup(communityId, originalGroupId) { success, _ ->
                GapporaLiveClient.runOnMain {
                    onDone(success, if (success) "Joined the community" else "Could not join the community")
                }
            }
        } else {
            // An unknown community triggers a fetch and is reported as success with a note.
            fetchServerCommunities()
            // Reports success with the note.
            onDone(true, "Looking for the community, it shows once synced")
        }
    }

    fun deleteGroup(conversationId: String, onComplete: (Boolean) -> Unit) {
        // The callback receives the chat id so it can remove the chat after the server confirms.
        GapporaLiveClient.deleteGroup(conversationId, DeleteGroupCallback(onComplete, conversationId))
    }

    fun updateGroupInfo(conversationId: String, title: String, description: String = "", onComplete: (Boolean) -> Unit) {
        // Only the title is stored locally after success. The description goes only to the server.
        GapporaLiveClient.updateGroup(conversationId, title, description) { success, _ ->
            if (success) {
                // Only the matching chat's title changes.
                _chats.update { chats ->
                    chats.map { if (it.id == conversationId) it.copy(title = title) else it }
                }
                // Saved so the new title survives a restart.
                persistPrefs()
            }
            // Reported for both outcomes.
            onComplete(success)
        }
    }

    fun createGroup(title: String, memberIds: List<String>, onReady: ((String?) -> Unit)? = null) {
        // Chat ids, phone-linked chats and raw UUIDs are turned into server user ids.
        val resolvedMemberIds = resolveUserIds(memberIds)
        
        // Signed in, the group is created on the server.
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            // Signed in, a group needs at least one member that resolved.
            if (resolvedMemberIds.isEmpty()) {
                // Tells the user why nothing happened.
                _toastMessage.value = "Please select at least one contact to add to the group."
                // The caller receives null.
                onReady?.invoke(null)
                // Returns without calling the server.
                return
            }
            // GroupCreatedCallback receives the title, the resolved members and onReady.
            GapporaLiveClient.createGroup(
                title = title,
                memberUserIds = resolvedMemberIds,
                type = "group",
                onComplete = GroupCreatedCallback(title, resolvedMemberIds, onReady)
            )
        } else {
            // Signed out, a local group is made. Its UUID id looks like a server id, so
            // retryPendingMessages would also try its messages.
            val stubId = UUID.randomUUID().toString()
            // The creation time for the chat list.
            val creationTime = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
            // Counts the ids as picked, not as resolved.
            val groupMsg = "You created group \"$title\" with ${memberIds.size} members"
            // memberCount adds one for the creator. For example, 3 picked contacts give 4.
            val creationSummary = ChatSummary(
                id = stubId,
                title = title,
                isGroup = true,
                lastMessage = groupMsg,
                lastMessageTime = creationTime,
                lastMessageTimestamp = System.currentTimeMillis(),
                deliveryState = DeliveryState.READ,
                memberCount = memberIds.size + 1,
                role = "admin",
                memberStatus = "active"
            )
            // The new group goes on top.
            _chats.update { 
                // The filter removes any chat with the same id.
                listOf(creationSummary) + it.filter { chat -> chat.id != stubId }
            }
            // Saved before the caller is told.
            persistPrefs()
            // The caller receives the local id.
            onReady?.invoke(stubId)
        }
    }

    fun createBroadcast(title: String, memberIds: List<String>, onReady: ((String?) -> Unit)? = null) {
        // Resolved the same way as for groups.
        val resolvedMemberIds = resolveUserIds(memberIds)
        
        // Falls back to a local broadcast list when signed out or when no member resolved.
        // createGroup instead refuses an empty member list.
        if (GapporaLiveClient.accessToken.isNotBlank() && resolvedMemberIds.isNotEmpty()) {
            // Created on the server with type "broadcast".
            GapporaLiveClient.createGroup(
                title = title,
                memberUserIds = resolvedMemberIds,
                type = "broadcast",
                onComplete = BroadcastCreatedCallback(title, resolvedMemberIds, onReady)
            )
        } else {
            // A random UUID for the local broadcast list.
            val broadcastId = UUID.randomUUID().toString()
            // The creation time for the chat list.
            val creationTime = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
            // Counts the ids as picked.
            val broadcastMsg = "Broadcast list created with ${memberIds.size} recipients"
            // A local broadcast list in which the creator is admin.
            val broadcastSummary = ChatSummary(
                id = broadcastId,
                title = title,
                isBroadcast = true,
                lastMessage = broadcastMsg,
                lastMessageTime = creationTime,
                deliveryState = DeliveryState.READ,
                role = "admin"
            )
            // The new list goes on top.
            _chats.update { 
                // The filter removes any chat with the same id.
                listOf(broadcastSummary) + it.filter { chat -> chat.id != broadcastId }
            }
            // Saved before the caller is told.
            persistPrefs()
            // The caller receives the local id.
            onReady?.invoke(broadcastId)
        }
    }

    fun fetchServerCommunities(onComplete: ((List<Community>) -> Unit)? = null) {
        // Signed out, the callback receives the local communities at once.
        if (GapporaLiveClient.accessToken.isBlank()) {
            // Hands back the local list unchanged.
            onComplete?.invoke(_communities.value)
            // Returns without a server call.
            return
        }
        // The callback merges the fetched spaces and hands back the merged communities.
        GapporaLiveClient.fetchSharedSpaces(FetchServerCommunitiesCallback(onComplete))
    }

    fun createCommunity(title: String, groupIds: List<String> = emptyList(), description: String = "Sovereign Community Space", onResult: ((Boolean, String?) -> Unit)? = null): String {
        // Local ids start with "comm-" plus 8 characters of a UUID. That prefix marks a community
        // as local-only in the add, remove and join methods.
        val communityId = "comm-" + UUID.randomUUID().toString().take(8)
        val creationTime = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        
        // 1. Generate raw conversation IDs
        val annId = "chat-ann-$communityId"
        // Id for the default general group.
        val genId = "group-${UUID.randomUUID().toString().take(8)}"
        
        // 2. Map IDs to ChatSummary entities
        val announcements = ChatSummary(
            id = annId,
            title = "$title 📢 Announcements",
            isCommunity = true,
            lastMessage = "Welcome to $title community announcements! 🚀",
            lastMessageTime = creationTime,
            lastMessageTimestamp = System.currentTimeMillis(),
            deliveryState = DeliveryState.READ
        )
        val generalDiscussion = ChatSummary(
            id = genId,
            title = "$title · General Chat 💬",
            isGroup = true,
            lastMessage = "Discussion space created for $title members",
            lastMessageTime = creationTime,
            lastMessageTimestamp = System.currentTimeMillis(),
            deliveryState = DeliveryState.READ
        )

        // The announcements chat is always created.
        val newChatsList = mutableListOf(announcements)
        // The general group is created only when no existing groups were passed in.
        if (groupIds.isEmpty()) newChatsList.add(generalDiscussion)

        // 3. Update chats list state
        _chats.update { currentList ->
            newChatsList + currentList
        }

        // 4. Build community object and update state
        val finalGroupIds = if (groupIds.isEmpty()) listOf(genId) else groupIds
        // The new community owns the announcements chat and either the passed groups or the new
        // general group.
        val newCommunity = Community(
            id = communityId,
            name = title,
            description = description,
            iconEmoji = "👥",
            announcementsChatId = annId,
            groupIds = finalGroupIds,
            createdAt = "Created today",
            isOwner = true
        )
        // The new community goes on top.
        _communities.update { currentList ->
            listOf(newCommunity) + currentList
        }

        // 5. Save persistent records
        persistPrefs()

        // 6. Sync with live API backend
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            // Signed in, a server community is also created. The callback gets the local ids so it
            // can reconcile them.
            GapporaLiveClient.createSharedSpace(title, description, "community", CommunitySpaceCreatedCallback(title, onResult, genId, communityId, annId))
        } else {
            // Signed out, success is reported at once.
            onResult?.invoke(true, null)
        }

        // Returns the local id immediately, whatever the server does.
        return communityId
    }

    // Community, group, channel and channel-post operations that keep the in-memory demo state
    // and sync it with the live client when signed in.
    fun addGroupToCommunity(
        communityId: String,
        groupTitle: String,
        conversationId: String? = null,
        onResult: ((Boolean, String?) -> Unit)? = null
    ): String {
        // A new "group-" id is made when no existing conversation is given.
        val chatId = conversationId ?: "group-${UUID.randomUUID().toString().take(8)}"
        
        // The creation time for the chat list.
        val sdf = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
        // The formatted time.
        val timestamp = sdf.format(java.util.Date())
        
        // The group is added as a normal group chat.
        val newGroup = ChatSummary(
            id = chatId,
            title = groupTitle,
            avatarUrl = null,
            isOfficial = false,
            isGroup = true,
            isCommunity = false,
            isBroadcast = false,
            lastMessage = "Group added to community",
            lastMessageTime = timestamp,
            lastMessageTimestamp = System.currentTimeMillis(),
            unreadCount = 0,
            deliveryState = DeliveryState.READ
        )
        
        // Signed-out use and local-only communities ("comm-" ids) are updated on the device only.
        if (GapporaLiveClient.accessToken.isBlank() || communityId.startsWith("comm-")) {
            // Local path: the group is put on top, replacing any chat with the same id.
            _chats.update { list ->
                listOf(newGroup) + list.filter { it.id != newGroup.id }
            }
            // The community's group list is updated.
            _communities.update { list ->
                list.map { comm ->
                    if (comm.id == communityId) {
                        // Re-adding an id moves it to the end without making a duplicate.
                        val updatedGroups = comm.groupIds.filter { it != newGroup.id } + newGroup.id
                        // The community with its updated list.
                        comm.copy(groupIds = updatedGroups)
                    } else comm
                }
            }
            // Saved before the caller is told.
            persistPrefs()
            // Local additions always report success.
            onResult?.invoke(true, null)
        } else {
            // Server path: an empty string goes to the server when no conversation id was given.
            // The callback gets the local chat, its id and the community id.
            GapporaLiveClient.addCommunityGroup(communityId, conversationId ?: "", groupTitle, AddGroupToCommunityCallback(chatId, onResult, newGroup, communityId))
        }
        // Returns the chat id, which may be a new local one.
        return chatId
    }

    fun removeGroupFromCommunity(
        communityId: String, 
        conversationId: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        // The local path removes only the id from the community. The chat itself stays.
        if (GapporaLiveClient.accessToken.isBlank() || communityId.startsWith("comm-")) {
            // Only the matching community changes.
            _communities.update { list ->
                list.map { comm ->
                    if (comm.id == communityId) comm.copy(groupIds = comm.groupIds.filter { it != conversationId }) else comm
                }
            }
            // Saved before the caller is told.
            persistPrefs()
            // Local removals always report success.
            onResult?.invoke(true, null)
        } else {
            // Server path. The handler receives the ids so it can update local state.
            GapporaLiveClient.removeCommunityGroup(communityId, conversationId, RemoveGroupFromCommunityHandler(onResult, communityId, conversationId))
        }
    }

    fun joinCommunityGroup(
        communityId: String,
        conversationId: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        // Local-only communities and signed-out use report success without doing anything.
        if (GapporaLiveClient.accessToken.isBlank() || communityId.startsWith("comm-")) {
            // Nothing is joined locally.
            onResult?.invoke(true, null)
        } else {
            // Server path.
            GapporaLiveClient.joinCommunityGroup(communityId, conversationId) { success, error ->
                if (success) {
                    // A successful join refreshes the communities.
                    fetchServerCommunities()
                    // Reports success.
                    onResult?.invoke(true, null)
                } else {
                    // Passes on the server's error.
                    onResult?.invoke(false, error)
                }
            }
        }
    }

    fun uploadLocalCommunityToServer(
        communityId: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        // The community looked up by id.
        val community = _communities.value.find { it.id == communityId }
        // An unknown id is reported as a failure.
        if (community == null) {
            // Reports the failure.
            onResult?.invoke(false, "Community not found")
            // Returns without uploading.
            return
        }
        // A community without the "comm-" prefix already came from the server.
        if (!community.id.startsWith("comm-")) {
            // Reported as success with a note.
            onResult?.invoke(true, "Already on server")
            // Returns without uploading.
            return
        }
        // Uploading needs a session.
        if (GapporaLiveClient.accessToken.isBlank()) {
            // Reports the failure.
            onResult?.invoke(false, "Authentication required to upload community")
            // Returns without uploading.
            return
        }
        
        // Creates a new server community from the local one's name and description. Its groups are
        // not sent.
        GapporaLiveClient.createSharedSpace(
            title = community.name,
            description = community.description,
            kind = "community"
        ) { space, error ->
            if (space != null) {
                // Refreshes the communities after success.
                fetchServerCommunities()
                // Reports success.
                onResult?.invoke(true, null)
            } else {
                // A missing error message is replaced with a generic message.
                onResult?.invoke(false, error ?: "Failed to upload")
            }
        }
    }

    fun createChannel(name: String, description: String, handle: String): String {
        // A handle without a leading "@" gets one. For example, "news" becomes "@news".
        val safeHandle = if (handle.startsWith("@")) handle else "@$handle"
        // The creation time.
        val sdf = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
        // The formatted time.
        val timestamp = sdf.format(java.util.Date())
        
        // A local UUID id. ChannelCreatedCallback receives it below.
        val channelId = UUID.randomUUID().toString()
        // The new channel starts with one follower, the owner, who follows it.
        val newChannel = Channel(
            id = channelId,
            name = name,
            description = description,
            handle = safeHandle,
            isVerified = false,
            followersCount = 1,
            isFollowing = true,
            isOwner = true,
            lastPostText = "Channel created. Welcome!",
            lastPostTime = timestamp,
            unreadCount = 0
        )
        
        // The new channel goes on top.
        _channels.value = listOf(newChannel) + _channels.value
        
        // The welcome post shows the same time as the channel.
        val initialPost = ChannelPost(
            id = UUID.randomUUID().toString(),
            channelId = channelId,
            text = "🎉 Welcome to $name! Stay tuned for updates and broadcasts.",
            timestamp = timestamp,
            views = 1,
            reactions = mapOf("👍" to 1, "🎉" to 1)
        )
        // Seeds the new channel with one welcome post.
        _channelPosts.value = _channelPosts.value + (channelId to listOf(initialPost))
        // Saved before the server call.
        persistPrefs()
        
        // The channel is also created on the server only when signed in.
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            // ChannelCreatedCallback receives the local id to reconcile with the server's.
            GapporaLiveClient.createChannel(
                name = name,
                handle = safeHandle,
                description = description,
                onComplete = ChannelCreatedCallback(channelId)
            )
        }
        
        // Returns the local id right away.
        return channelId
    }

    fun fetchChannelPosts(channelId: String, onComplete: ((List<ChannelPost>) -> Unit)? = null) {
        // Only signed-in use reaches the server.
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            // Posts are mapped and stored only when the server returned no error and at least one
            // post.
            GapporaLiveClient.fetchChannelPosts(channelId) { posts, error ->
                if (error == null && posts.isNotEmpty()) {
                    // Entries that throw while being read are dropped instead of failing the whole
                    // list.
                    val uiPosts = posts.mapNotNull { d ->
                        try {
                            // The display format for post times.
                            val sdf = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
                            // Defaults to the fetch time. A missing createdAt comes back as "",
                            // which Instant.parse rejects like any non-ISO-8601 value, so the
                            // fetch time is kept.
                            var timestamp = sdf.format(java.util.Date())
                            // The server's creation time.
                            val cAt = d.createdAt
                            // Parsed only when present.
                            if (cAt != null) {
                                // A time that fails to parse keeps the fetch time set above.
                                try {
                                    // Instant.parse needs full ISO 8601 with a zone.
                                    val parsedDate = java.time.Instant.parse(cAt)
                                    // The time is shown in the device's local zone.
                                    timestamp = sdf.format(java.util.Date.from(parsedDate))
                                } catch (e: Exception) {
                                }
                            }


                            // Fetched posts get the default view count and admin flag.
                            ChannelPost(
                                id = d.id,
                                channelId = channelId,
                                text = d.content,
                                mediaUrl = d.mediaUrl.takeIf { it.isNotEmpty() },
                                timestamp = timestamp,
                                reactions = d.reactions
                            )
                        } catch (e: Exception) {
                            // An entry that fails to map is skipped.
                            null
                        }
                    }
                    
                    // An empty mapped list does not clear the posts already stored.
                    if (uiPosts.isNotEmpty()) {
                        // Copied into a mutable map so only this channel changes.
                        val currentPostMap = _channelPosts.value.toMutableMap()
                        // Replaces the channel's whole post list.
                        currentPostMap[channelId] = uiPosts
                        // Published in one assignment.
                        _channelPosts.value = currentPostMap
                    }
                    // Called with the mapped posts even when that list is empty.
                    onComplete?.invoke(uiPosts)
                } else {
                    // An error or an empty reply gives an empty list.
                    onComplete?.invoke(emptyList())
                }
            }
        }
    }

    fun toggleFollowChannel(channelId: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        // An unknown channel returns without calling onResult.
        val channel = _channels.value.find { it.id == channelId } ?: return
        // Flips the follow state.
        val isNowFollowing = !channel.isFollowing
        // The count moves by one and never drops below 0, so unfollowing a channel at 0 leaves 0.
        val newCount = if (isNowFollowing) channel.followersCount + 1 else maxOf(0, channel.followersCount - 1)
        
        // Applied before the server replies so the UI changes at once.
        _channels.value = _channels.value.map {
            if (it.id == channelId) {
                it.copy(isFollowing = isNowFollowing, followersCount = newCount)
            } else it
        }
        
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            // Shared by follow and unfollow.
            val callback: (Boolean, String?) -> Unit = { success, error ->
                if (success) {
                    // Success refreshes the channels from the server.
                    fetchServerChannels()
                    // Reports success.
                    onResult?.invoke(true, null)
                } else {
                    // On failure the captured original state and count are put back.
                    _channels.value = _channels.value.map {
                        // Only the channel that was toggled is restored.
                        if (it.id == channelId) {
                            it.copy(isFollowing = channel.isFollowing, followersCount = channel.followersCount)
                        } else it
                    }
                    // Reports the server's error.
                    onResult?.invoke(false, error)
                }
            }
            // The new state picks which server call is made.
            if (isNowFollowing) {
                // Follows on the server.
                GapporaLiveClient.followChannel(channelId, callback)
            } else {
                // Unfollows on the server.
                GapporaLiveClient.unfollowChannel(channelId, callback)
            }
        } else {
            // Signed out, the local change is saved and reported as success.
            persistPrefs()
            // Reports success.
            onResult?.invoke(true, null)
        }
    }

    fun postToChannel(channelId: String, text: String, mediaUrl: String? = null, onResult: ((Boolean, String?) -> Unit)? = null) {
        // A post needs text or media; otherwise nothing happens and onResult is not called.
        if (text.trim().isEmpty() && (mediaUrl == null || mediaUrl.isBlank())) return
        
        // The channel looked up by id.
        val channel = _channels.value.find { it.id == channelId }
        // A known channel that the user does not own is refused. An unknown channel id still goes
        // to the server.
        if (channel != null && !channel.isOwner) {
            // Reports the refusal.
            onResult?.invoke(false, "Only channel owner can post")
            // Returns without posting.
            return
        }
        
        // Posting always goes through the server and needs a session.
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            // Text is trimmed and null media becomes an empty string. The handler gets the trimmed
            // text for the local update.
            GapporaLiveClient.createChannelPost(channelId, text.trim(), mediaUrl ?: "", onComplete = PostToChannelHandler(channelId, onResult, text.trim()))
        } else {
            // Signed out, posting is refused.
            onResult?.invoke(false, "Authentication required to post to channel")
        }
    }

    fun reactToChannelPost(
        channelId: String,
        postId: String,
        emoji: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        // The current post map.
        val currentPostMap = _channelPosts.value
        // A channel with no stored posts returns without calling onResult.
        val currentPosts = currentPostMap[channelId] ?: return
        
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            // The handler receives the posts as they were before the call, so it can rebuild the
            // list after the server replies.
            GapporaLiveClient.reactChannelPost(channelId, postId, emoji, ReactToChannelPostHandler(channelId, currentPosts, onResult, postId, emoji))
        } else {
            // Signed out, reacting is refused.
            onResult?.invoke(false, "Authentication required")
        }
    }

    /**
     * Log tag shared by the SIM, contacts and registration logging.
     */
    private const val TAG = "DemoDataRepository"

    // ====================== PUBLIC CHAT OPERATIONS ======================

    fun startNewDirectChatAsync(
        contactName: String,
        phoneNumber: String,
        requireInvitation: Boolean,
        onReady: (String) -> Unit
    ) {
        // Trimmed once and used for the lookup, the server call and any placeholder.
        val cleanPhone = phoneNumber.trim()

        // Fast local dedup by phone number or title
        val cleanDig = cleanPhone.filter { it.isDigit() }
        // Keeps at most the last 10 digits. For example, "555 0100 1234" has 11 digits and becomes
        // 5501001234.
        val last10 = if (cleanDig.length > 10) cleanDig.takeLast(10) else cleanDig
        // Reuses a chat whose number ends the same way or whose title equals the contact name in
        // any case.
        val existing = _chats.value.firstOrNull { chat ->
            val cDig = chat.phoneNumber?.filter { it.isDigit() } ?: ""
            // The same last-10 rule applied to the chat's number.
            val c10 = if (cDig.length > 10) cDig.takeLast(10) else cDig
            (last10.length >= 7 && c10 == last10) ||
            (contactName.isNotBlank() && chat.title.equals(contactName.trim(), ignoreCase = true))
        }
        // An existing chat is opened without a server call.
        if (existing != null) {
            // Returns the existing chat's id.
            onReady(existing.id)
            // Returns before any server call.
            return
        }

        // The reply comes on OkHttp's thread; onReady navigates and shows toasts, so it runs on the main thread.
        GapporaLiveClient.createOrResolveDirectChat(contactName, cleanPhone, true) { remoteChatId, _, _ ->
            repoScope.launch(Dispatchers.Main) { onDirectChatResolved(remoteChatId, contactName, cleanPhone, onReady) }
        }
    }

    /**
     * Runs on the main thread with the server's chat id, or null when no id came back.
     */
    private fun onDirectChatResolved(remoteChatId: String?, contactName: String, cleanPhone: String, onReady: (String) -> Unit) {
        // The label lets the offline branch leave the block early.
        run reply@{
            // No id from the server means it could not be reached or resolved.
            if (remoteChatId.isNullOrBlank()) {
                // Backend unreachable — create a LOCAL placeholder so UI can navigate immediately.
                val localId = "local-${UUID.randomUUID()}"
                // The title falls back from the name to the phone to "New Contact".
                val title = contactName.ifBlank { cleanPhone.ifBlank { "New Contact" } }
                // The time shown in the chat list.
                val ts = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
                // "local-" plus a 36-character UUID gives 42 characters, so
                // looksLikeServerConversation rejects it and retryPendingMessages leaves its
                // messages alone.
                val pendingChat = ChatSummary(
                    id = localId,
                    title = title,
                    description = "Direct chat · Offline",
                    unreadCount = 0,
                    isArchived = false,
                    isBlocked = false,
                    lastMessage = "Offline draft",
                    lastMessageTime = ts,
                    phoneNumber = cleanPhone,
                    deliveryState = DeliveryState.READ
                )
                // The placeholder goes on top.
                _chats.value = listOf(pendingChat) + _chats.value
                // Saved before the caller navigates.
                persistPrefs()
                // The caller receives the placeholder id.
                onReady(localId)
                // Skips the server-id path below.
                return@reply
            }
            // The server's chat id, which may belong to a chat not yet in the local list.
            onReady(remoteChatId)
        }
    }

    /**
     * Creates a local chat at once and swaps it for the server's chat when the server resolves
     * one.
     */
    fun startNewDirectChat(contactName: String, phoneNumber: String): String {
        // The title falls back from the name to the phone to "New Contact".
        val title = contactName.ifBlank { phoneNumber.ifBlank { "New Contact" } }
        // The local id is "chat-" plus 8 UUID characters.
        val newChatId = "chat-${UUID.randomUUID().toString().take(8)}"
        // The time shown in the chat list.
        val nowTimeStr = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())

        // Created locally with the phone number, so sendToLocalPeer can find a Wi-Fi peer by
        // phone.
        val newChat = ChatSummary(
            id = newChatId,
            title = title,
            phoneNumber = phoneNumber.trim(),
            unreadCount = 0,
            lastMessage = "Direct chat started · $phoneNumber",
            lastMessageTime = nowTimeStr,
            lastMessageTimestamp = System.currentTimeMillis(),
            deliveryState = DeliveryState.READ
        )

        // The new chat goes on top.
        _chats.value = listOf(newChat) + _chats.value
        // Saved before the server call.
        persistPrefs()

        GapporaLiveClient.createOrResolveDirectChat(contactName, phoneNumber) { remoteChatId, _, _ ->
            if (!remoteChatId.isNullOrBlank()) {
                // If the local chat was deleted meanwhile, nothing is swapped.
                val localChat = _chats.value.firstOrNull { it.id == newChatId } ?: return@createOrResolveDirectChat
                // Messages written under the local id are moved to the server id.
                val aliasedMessages = _messages.value[newChatId].orEmpty().map { it.copy(conversationId = remoteChatId) }
                // The moved messages go after any already stored under the server id, and the
                // local key is dropped.
                _messages.update { it - newChatId + (remoteChatId to it[remoteChatId].orEmpty() + aliasedMessages) }
                // The chat keeps its fields and takes the server id.
                val freshRemoteCopy = localChat.copy(id = remoteChatId)
                // Removes both the local chat and any chat already under the server id, so only
                // one remains.
                _chats.value = listOf(freshRemoteCopy) + _chats.value.filter { it.id != newChatId && it.id != remoteChatId }
                // Saved so the swap survives a restart.
                persistPrefs()
            }
        }

        // Returns the local id. After the swap that id no longer exists in _chats.
        return newChatId
    }

    // ====================== SIM SLOT HANDLERS ======================

    fun updateSimSlotData(slotIndex: Int, phoneNumber: String, carrierName: String) {
        // The phone number is trimmed before it is stored.
        val cleanPhone = phoneNumber.trim()
        // The carrier name is trimmed before it is stored.
        val cleanCarrier = carrierName.trim()
        // Only the slot with this zero-based index changes.
        _simSlots.value = _simSlots.value.map {
            // Matched by zero-based index.
            if (it.slotIndex == slotIndex) {
                // The slot gets the new number and carrier.
                it.copy(phoneNumber = cleanPhone, carrierName = cleanCarrier)
            } else it
        }
        // The number becomes the profile phone when it is for the active slot or when the profile
        // has no phone yet.
        if (cleanPhone.isNotBlank() && (slotIndex == _activeSimSlot.value - 1 || _myPhoneNumber.value.isBlank())) {
            // Applied to the profile.
            _myPhoneNumber.value = cleanPhone
        }
        // Saved before any registration.
        persistPrefs()

        // Signed out, the new number triggers registration.
        if (GapporaLiveClient.accessToken.isBlank()) {
            // Registration uses the updated phone and carrier.
            syncRegistrationWithBackend()
        }
    }

    /** Detect real SIM phone numbers from device using SubscriptionManager. */
    @SuppressLint("MissingPermission")
    fun detectRealSimsAndCountry(context: Context) {
        // Any failure is logged and leaves the current slots as they are.
        try {
            // ── Determine device country from TelephonyManager (no permission), else locale
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // Reading the country codes needs no permission.
            val simCountryIso = tm?.simCountryIso?.uppercase()
            // The network country is the second choice.
            val networkCountryIso = tm?.networkCountryIso?.uppercase()
            // The locale country is the third choice.
            val localeCountry = Locale.getDefault().country.uppercase()
            // SIM country first, then network, then locale, then "IN".
            val deviceCountryIso = when {
                // The SIM's country.
                !simCountryIso.isNullOrBlank() -> simCountryIso
                // The network's country.
                !networkCountryIso.isNullOrBlank() -> networkCountryIso
                // The locale's country.
                !localeCountry.isNullOrBlank() -> localeCountry
                else -> "IN"
            }
            // An ISO code the catalog does not know falls back to the "IN" entry.
            val deviceCountry = CountryCatalog.findByIso(deviceCountryIso) ?: CountryCatalog.findByIso("IN")!!
            // Every detected slot gets this dial code.
            val deviceDialCode = deviceCountry.dialCode

            // The subscription list needs READ_PHONE_STATE.
            val hasPhoneState = ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED

            // ── Real SIM detection via SubscriptionManager
            val hasPhoneNumbers = ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_NUMBERS
            ) == PackageManager.PERMISSION_GRANTED

            // May be null on devices without telephony.
            val subMgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                as? SubscriptionManager

            // Filled only with SIMs that could be read.
            val detected = mutableListOf<SimCardSlot>()
            // Without the permission or the manager, nothing is detected.
            if (hasPhoneState && subMgr != null) {
                // May be null, and then nothing is detected.
                val subs = subMgr.activeSubscriptionInfoList
                // slotIndex comes from the position in this list, not from the physical slot.
                subs?.forEachIndexed { i, sub ->
                    var number = ""
                    // Reading the number also needs READ_PHONE_NUMBERS. Without it the number
                    // stays blank.
                    if (hasPhoneNumbers) {
                        // For API 33+ use getPhoneNumber(); fallback to sub.number
                        try {
                            // API 33 and later use getPhoneNumber.
                            if (Build.VERSION.SDK_INT >= 33) {
                                // The number from the subscription manager.
                                number = subMgr.getPhoneNumber(sub.subscriptionId) ?: ""
                            }
                            // Falls back to the subscription's own number field.
                            if (number.isBlank()) {
                                // The older number field.
                                number = sub.number ?: ""
                            }
                        } catch (e: Exception) {
                            // Keep whatever number could be read
                        }
                    }

                    // A blank carrier name falls back to the display name, and a null one to "SIM"
                    // plus the position. For example, the second SIM becomes "SIM 2".
                    val carrier = sub.carrierName?.toString()?.let { name ->
                        if (name.isBlank()) sub.displayName?.toString() else name
                    } ?: "SIM ${i + 1}"
                    // Only the last 4 characters of the ICCID are kept.
                    val iccLast4 = sub.iccId?.takeLast(4) ?: "SIM${i + 1}"
                    // A slot built from the SIM.
                    detected.add(
                        SimCardSlot(
                            slotIndex = i,
                            carrierName = carrier,
                            phoneNumber = number,
                            iccIdSuffix = "...$iccLast4",
                            countryCode = deviceDialCode,
                            flagEmoji = deviceCountry.flag,
                            countryName = deviceCountry.name
                        )
                    )
                    // The first readable number fills a blank profile phone.
                    if (number.isNotBlank() && _myPhoneNumber.value.isBlank()) {
                        // Applied to the profile.
                        _myPhoneNumber.value = number
                        // Saved so the number survives a restart.
                        persistPrefs()
                    }
                }
            }

            // Detected SIMs replace the slot list, keeping a number from the old list when the
            // SIM's own number could not be read.
            if (detected.isNotEmpty()) {
                // The slots before detection.
                val current = _simSlots.value
                // The active slot's zero-based index.
                val activeIdx = _activeSimSlot.value - 1
                // Matched by index.
                val merged = detected.mapIndexed { idx, d ->
                    val existing = current.find { it.slotIndex == idx }
                    // The number comes from the detected SIM, then the old slot, then the profile
                    // phone for the active slot.
                    val phoneNumber = when {
                        // The detected number.
                        d.phoneNumber.isNotBlank() -> d.phoneNumber
                        // The old slot's number.
                        existing?.phoneNumber?.isNotBlank() == true -> existing.phoneNumber
                        // The profile phone, for the active slot only.
                        idx == activeIdx && _myPhoneNumber.value.isNotBlank() -> _myPhoneNumber.value
                        else -> ""
                    }
                    // The detected slot with the chosen number.
                    d.copy(
                        phoneNumber = phoneNumber
                    )
                }
                // Replaces the slots.
                _simSlots.value = merged
                // Saved so the slots survive a restart.
                persistPrefs()
            } else if (_myPhoneNumber.value.isNotBlank()) {
                // With nothing detected, the profile phone fills a blank active slot.
                val current = _simSlots.value
                // The active slot's zero-based index.
                val activeIdx = _activeSimSlot.value - 1
                // Only the active slot is changed.
                _simSlots.value = current.map {
                    // Only when that slot has no number.
                    if (it.slotIndex == activeIdx && it.phoneNumber.isBlank()) {
                        // Filled from the profile.
                        it.copy(phoneNumber = _myPhoneNumber.value)
                    } else {
                        // Other slots stay as they are.
                        it
                    }
                }
                // Saved so the change survives a restart.
                persistPrefs()
            }
        } catch (e: Exception) {
            // Logged only.
            Log.w(TAG, "Failed to detect real SIM info: ${e.message}")
        }
    }

    private fun last10Digits(number: String): String {
        // Keeps digits only.
        val d = number.filter { it.isDigit() }
        // For example, "+1 (555) 010-0123" has 11 digits and becomes 5550100123.
        return if (d.length > 10) d.takeLast(10) else d
    }

    /**
     * Checks READ_CONTACTS, which loadPhoneContactsAndMatch requires.
     */
    fun hasContactsPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    fun localContactName(number: String): String {
        // The lookup key is the last 10 digits.
        val key = last10Digits(number)
        // Numbers shorter than 7 digits are never looked up, matching the rule used when indexing.
        if (key.length < 7) return ""
        // An empty string when the number is not in the address book.
        return localContactsByLast10[key].orEmpty()
    }

    /**
     * Content-provider scan off the main thread: load all phone numbers from the
     * device contacts using a URI-cursor (no ContactsContract import) and index
     * them by last-10 digits.
     */
    fun loadPhoneContactsAndMatch(context: Context) {
        // Without the permission, nothing is loaded.
        if (!hasContactsPermission(context)) return
        // The application context is used for the background query.
        val appCtx = context.applicationContext
        // The query runs on the IO pool.
        repoScope.launch {
            // Any failure leaves an empty index.
            try {
                // Built privately and published only when complete.
                val indexed = HashMap<String, String>()
                // The contacts provider's data table.
                val uri = Uri.parse("content://com.android.contacts/data")
                // Only phone rows, sorted by display name.
                val cursor = appCtx.contentResolver.query(
                    uri,
                    null,
                    "mimetype = ?",
                    arrayOf("vnd.android.cursor.item/phone_v2"),
                    "display_name ASC"
                )
                cursor?.use { c ->
                    val nameIdx = c.getColumnIndex("data1")
                    // For phone rows, data1 holds the number.
                    val nidIdx = c.getColumnIndex("display_name")
                    // Reads every row.
                    while (c.moveToNext()) {
                        // The number, trimmed.
                        val number = c.getString(nameIdx)?.trim().orEmpty()
                        // The display name, trimmed.
                        val name = c.getString(nidIdx)?.trim().orEmpty()
                        // Rows without a number or a name are skipped.
                        if (number.isBlank() || name.isBlank()) continue
                        // The index key.
                        val key = last10Digits(number)
                        // Numbers under 7 digits are skipped. For a repeated key the first name
                        // wins, which is the alphabetically first because of the sort.
                        if (key.length >= 7 && !indexed.containsKey(key)) {
                            // Stored under the key.
                            indexed[key] = name
                        }
                    }
                }
                // The whole map is swapped at once, so readers never see half an index.
                localContactsByLast10 = indexed
            } catch (e: Exception) {
                Log.w(TAG, "Local contact load failed: ${e.message}")
                // On failure the index is cleared.
                localContactsByLast10 = emptyMap()
            }
        }
    }

    /**
     * Reads the actual SIM card status via TelephonyManager and returns whether
     * the SIM selected in Settings is present and ready.
     */
    fun verifyLiveSim(context: android.content.Context): SimVerifyResult {
        // Checks READ_PHONE_STATE first.
        val hasPerm = androidx.core.content.ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_PHONE_STATE
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // Without the permission the result is not verified, with a message.
        if (!hasPerm) {
            // Returns without reading the SIM.
            return SimVerifyResult(false, "Phone permission nahi mili. Permission allow karein.")
        }
        // Security and other errors each map to a result below.
        return try {
            // The telephony manager.
            val telephonyManager = context.getSystemService(android.content.Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
            // The subscription manager.
            val subscriptionManager = context.getSystemService("telephony_subscription_service") as? android.telephony.SubscriptionManager
            // No manager or a null list counts as no SIM.
            val activeSubs = subscriptionManager?.activeSubscriptionInfoList ?: emptyList()
            // No active SIM means not verified.
            if (activeSubs.isEmpty()) {
                // Not verified, with a message.
                SimVerifyResult(false, "Koi active SIM nahi mila. SIM lagakar dobara try karein.")
            } else {
                // coerceIn keeps the index in range. For example, active slot 2 with only one SIM
                // reads index 0.
                val index = (_activeSimSlot.value - 1).coerceIn(0, activeSubs.size - 1)
                // The SIM at that index.
                val sub = activeSubs[index]
                // The state of the SIM's physical slot.
                val simState = telephonyManager?.getSimState(sub.simSlotIndex)
                // Anything other than READY means not verified.
                if (simState != android.telephony.TelephonyManager.SIM_STATE_READY) {
                    // The message includes the state value.
                    SimVerifyResult(false, "SIM ready nahi hai (state=$simState). SIM unlock/enable karein.")
                } else {
                    // A blank carrier name falls back to the display name.
                    val carrier = (sub.carrierName?.toString()?.ifBlank { sub.displayName?.toString() } ?: "")
                    // Stored slot data for this index.
                    val slotInfo = _simSlots.value.firstOrNull { it.slotIndex == index }
                    // The profile phone as a fallback.
                    val fallbackPhone = _myPhoneNumber.value
                    // The slot's number, or the profile phone when the slot has none.
                    val simPhone = slotInfo?.phoneNumber?.let { p -> p.ifBlank { fallbackPhone } } ?: fallbackPhone
                    // The slot is reported one-based, as index plus 1.
                    SimVerifyResult(true, "SIM verified ✓", index + 1, carrier, simPhone)
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException means the permission was not usable.
            SimVerifyResult(false, "SIM padhne ki permission nahi mili.")
        } catch (e: Exception) {
            // Any other error is reported with its message.
            SimVerifyResult(false, "SIM verify nahi ho paya: ${e.message}")
        }
    }

    /** Fetches the conversation list for the logged-in user from the backend. */
    fun fetchServerConversations() {
        // ServerConversationsMerge merges the result. Errors go to IgnoredStringCallback.
        GapporaLiveClient.fetchConversations(
            ServerConversationsMerge,
            IgnoredStringCallback
        )
    }

    /** Fetches channels from the backend when an access token is present. */
    fun fetchServerChannels() {
        // Signed out, nothing is fetched.
        if (GapporaLiveClient.accessToken.isBlank()) return
        // The callback merges the channels.
        GapporaLiveClient.fetchChannels(FetchServerChannelsCallback)
    }

    /** Starts the background sync job unless one is already running. */
    fun startBackgroundSync() {
        // A running job is left alone, so a second call does not start a second loop.
        if (backgroundSyncJob?.isActive == true) return
        // Runs backgroundSyncLoop on repoScope.
        backgroundSyncJob = repoScope.launch { backgroundSyncLoop() }
    }

    /**
     * Registers this device with the backend using the active SIM, the profile name
     * and a persisted device fingerprint.
     */
    fun syncRegistrationWithBackend(context: Context? = null) {
        // Require a logged-in phone number (skip if not registered yet)
        if (_myPhoneNumber.value.isBlank()) return
        // The active slot, at index active slot minus 1.
        val activeSimSlot = _simSlots.value.firstOrNull { it.slotIndex == _activeSimSlot.value - 1 }
        // The carrier name, or a fixed fallback string picked by slot number.
        val simCarrier = activeSimSlot?.carrierName ?: if (_activeSimSlot.value == 1) "Jio 5G" else "Airtel 4G"
        
        // Get or generate a unique device fingerprint ID to identify this physical device/installation
        var deviceFingerprint = sharedPreferences?.getString("device_fingerprint", null)
        // Generated once and saved, so later registrations use the same fingerprint.
        if (deviceFingerprint == null) {
            // "gappora-" plus the first 16 characters of a UUID string: 8 hex digits, a dash, 4
            // hex digits, a dash and 2 hex digits.
            deviceFingerprint = "gappora-" + java.util.UUID.randomUUID().toString().take(16)
            // Saved at once.
            sharedPreferences?.edit()?.putString("device_fingerprint", deviceFingerprint)?.apply()
        }

        // Sends the profile, device details and preferred language. Success goes through
        // onDeviceRegistered.
        GapporaLiveClient.registerDevice(
            baseUrl = _serverBaseUrl.value,
            username = if (_myUserName.value.isNotBlank()) _myUserName.value else "Gappora User",
            phoneNumber = _myPhoneNumber.value,
            carrier = simCarrier,
            simSlot = _activeSimSlot.value,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            osVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            deviceFingerprint = deviceFingerprint,
            preferredLanguage = _myLanguageCode.value,
            onSuccess = { deviceId, userId, token -> onDeviceRegistered(token, userId, deviceId) },
            onError = { error -> onDeviceRegistrationFailed(error) }
        )
    }

    /**
     * Registration or OTP sign-in succeeded: the session is saved so a restarted app is still
     * signed in, then the live socket and the background sync start.
     */
    private fun onDeviceRegistered(accessToken: String, userId: String, deviceId: String) {
        // A blank token is ignored, and the current session stays.
        if (accessToken.isBlank()) return
        // Saved before the client is configured, so a restart finds the same session.
        sharedPreferences?.edit()?.putString("gappora_access_token", accessToken)
            ?.putString("gappora_user_id", userId)?.putString("gappora_device_id", deviceId)?.apply()
        // The client is configured with the new session.
        GapporaLiveClient.configure(_serverBaseUrl.value, accessToken, userId, deviceId)
        // The socket opens with the new token.
        GapporaLiveClient.connectWebSocket()
        // Does nothing if sync is already running.
        startBackgroundSync()
    }

    private fun onDeviceRegistrationFailed(error: String) {
        Log.w(TAG, "Device registration failed: $error")
    }

    /**
     * The server no longer accepts this device's session: it is cleared in memory and on disk, so
     * the user signs in again. Also reached from MainActivity.handleRevokedAccess.
     */
    fun handleSessionExpired() {
        // Sync stops first so no request goes out with the old token.
        backgroundSyncJob?.cancel()
        // The socket closes.
        GapporaLiveClient.disconnect()
        // The client forgets the token and ids.
        GapporaLiveClient.configure(_serverBaseUrl.value, "", "", "")
        // The user must verify the phone again.
        _isPhoneVerified.value = false
        // initialize also returns to onboarding, since the flag is saved as false.
        _isOnboarded.value = false
        // The session keys are removed. Chats and messages stay on the device.
        sharedPreferences?.edit()
            ?.remove("gappora_access_token")?.remove("gappora_user_id")?.remove("gappora_device_id")
            ?.putBoolean("is_phone_verified", false)?.putBoolean("is_onboarded", false)
            ?.apply()
        // Tells the user why they are signed out.
        postToast("Session expired. Please verify your number again.")
    }

    /** Fetches active status stories from the backend when an access token is present. */
    fun fetchServerStatuses() {
        // Signed out, nothing is fetched.
        if (GapporaLiveClient.accessToken.isBlank()) return
        // ServerStatusesMerge merges the result. ServerStatusesFailureLogger handles failures.
        GapporaLiveClient.fetchStatuses(
            ServerStatusesMerge,
            ServerStatusesFailureLogger
        )
    }

    /**
     * Converts a [ServerStatusItem] from the API into a [UserStatusStory] for the UI.
     *
     * - When [isMyStatus] is false, the display name comes from the matched contact's
     *   local name, then the server username, then [groupAuthor], then "User".
     * - The peer phone number comes from the matched contact or the chat list.
     */
    internal fun mapServerStatus(
        item: ServerStatusItem,
        isMyStatus: Boolean,
        groupAuthor: String = "",
        isMuted: Boolean = false
    ): UserStatusStory {
        // A contact is looked up only for other people's stories.
        val contact = if (!isMyStatus) {
            _matchedContacts.value.firstOrNull { it.userId == item.userId }
        } else null

        // Own stories use the profile name.
        val authorName = when {
            isMyStatus -> _myUserName.value
            else -> {
                // Others: the local contact name, then the server username, then groupAuthor, then
                // "User".
                contact?.localName?.takeIf { it.isNotBlank() }
                    ?: item.username.ifBlank { groupAuthor.ifBlank { "User" } }
            }
        }

        // Carry forward seen state from existing in-memory status
        val existing = (_statuses.value + _myStatuses.value + _mutedStatuses.value).find { it.id == item.id }
        // A story stays seen when the server or the local state says so.
        val isSeenState = item.hasViewed || existing?.isSeen == true

        // Relative labels are made once here, when the story is mapped.
        val timeAgo = formatTimeAgo(item.createdAt)
        // The remaining time.
        val expiresRemaining = formatExpiresRemaining(item.expiresAt)

        // Resolve media URL — rewrite relative /api/media/… paths to the full server URL
        val resolvedMediaUrl = if (item.mediaUrl.isNotBlank() && item.mediaUrl.startsWith("/api/media/")) {
            "${GapporaLiveClient.serverBaseUrl.trimEnd('/')}${item.mediaUrl}"
        } else item.mediaUrl

        // The server's "photo" becomes "image", the reverse of the mapping in addStatusStory.
        return UserStatusStory(
            id = item.id,
            userId = item.userId,
            username = item.username,
            userDisplayName = authorName,
            avatarUrl = null,
            contentType = if (item.contentType == "photo") "image" else item.contentType,
            caption = item.caption,
            mediaUrl = resolvedMediaUrl.ifBlank { null },
            backgroundColorHex = item.backgroundColor,
            createdAt = timeAgo,
            expiresAt = expiresRemaining,
            viewCount = item.viewCount,
            isSeen = isSeenState,
            isMuted = isMuted,
            phoneNumber = if (isMyStatus) _myPhoneNumber.value else contact?.phoneNumber ?: _chats.value.firstOrNull { it.peerUserId == item.userId }?.phoneNumber ?: ""
        )
    }

    /**
     * Formats an ISO-8601 UTC datetime string as a human-readable "time ago" string.
     * e.g. "1m ago", "3h ago", "Yesterday"
     */
    private fun formatTimeAgo(isoString: String): String {
        // A blank time shows "Just now".
        if (isoString.isBlank()) return "Just now"
        // A parse failure shows "Today".
        return try {
            // Parsed without a zone, as UTC.
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            // As UTC.
            fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // Strips fractional seconds, Z and any + offset. An offset is dropped rather than
            // applied.
            val cleanedStr = isoString.substringBefore('.').substringBefore('Z').substringBefore('+')
            // A null parse result shows "Just now".
            val date = fmt.parse(cleanedStr) ?: return "Just now"
            // Positive for past times.
            val durationMillis = System.currentTimeMillis() - date.time
            // Minutes since.
            val mins = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(durationMillis)
            // Hours since.
            val hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(durationMillis)
            // For example, 90 minutes gives "1h ago", and 25 hours or more gives "Yesterday".
            when {
                // Under a minute.
                mins < 1L  -> "Just now"
                // Under an hour.
                mins < 60L -> "${mins}m ago"
                // Under a day.
                hours < 24L -> "${hours}h ago"
                else -> "Yesterday"
            }
        } catch (e: Exception) { "Today" }
    }

    /**
     * Formats remaining time until an ISO-8601 UTC datetime string as e.g. "expires in 12h" / "expires in 45m".
     */
    private fun formatExpiresRemaining(isoString: String): String {
        // A blank time shows "in 24 hours".
        if (isoString.isBlank()) return "in 24 hours"
        // A parse failure also shows "in 24 hours".
        return try {
            // Parsed without a zone, as UTC.
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            // As UTC.
            fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // Strips fractional seconds, Z and any + offset, as formatTimeAgo does.
            val cleanedStr = isoString.substringBefore('.').substringBefore('Z').substringBefore('+')
            // A null parse result shows "in 24 hours".
            val date = fmt.parse(cleanedStr) ?: return "in 24 hours"
            // Positive while the story has not expired yet.
            val durationMillis = date.time - System.currentTimeMillis()
            // Minutes left.
            val mins = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(durationMillis)
            // Hours left.
            val hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(durationMillis)
            // For example, 90 minutes left gives "expires in 1h", and 30 seconds gives "expires in
            // <1m".
            when {
                // Past the expiry time.
                durationMillis <= 0L -> "Expired"
                // An hour or more left.
                hours >= 1L -> "expires in ${hours}h"
                // A minute or more left.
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
        // The UI type "image" is sent to the server as "photo".
        val resolvedType = if (contentType == "image") "photo" else contentType
        // Read once so both lists below use the same scope.
        val priv = _statusPrivacy.value
        // Each ID list is sent only in its matching privacy mode and is null otherwise.
        // The status tab picks chats, so each chat id is sent as its peer's user id, which the
        // server reads.
        val excluded = if (priv == "contacts_except") _statusExcludedIds.value.map(::statusAudienceUserId) else null
        val included = if (priv == "only_share_with") _statusIncludedIds.value.map(::statusAudienceUserId) else null
        // A fresh IO scope per call. postStatusStory receives both the UI type and the server
        // type.
        CoroutineScope(Dispatchers.IO).launch {
            postStatusStory(mediaUrl, contentType, resolvedType, caption, bgHex, priv, excluded, included)
        }
    }

    /** The user behind a chat id picked in the status privacy lists; an id with no chat is kept. */
    private fun statusAudienceUserId(chatId: String): String =
        _chats.value.firstOrNull { it.id == chatId }?.peerUserId?.takeIf { it.isNotBlank() } ?: chatId

    /**
     * Suspend helper — uploads bytes to the backend media endpoint.
     * Returns a Pair of the media URL and media id; throws an Exception if the upload fails.
     */
    internal suspend fun uploadMediaSync(bytes: ByteArray, fileName: String, mimeType: String): Pair<String, String> {
        // A failed upload resumes with an exception carrying the server's error text.
        return kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            GapporaLiveClient.uploadStatusMedia(
                bytes, fileName, mimeType,
                { url, id -> cont.resume(Pair(url, id)) },
                { error -> cont.resumeWithException(Exception(error)) }
            )
        }
    }

    // ─── Status operations ────────────────────────────────────────────────────

    /**
     * Delete a status story from local state immediately, then notify the
     * server in the background.
     */
    fun deleteStatusStory(statusId: String) {
        // Own stories.
        _myStatuses.value =
            _myStatuses.value.filter { it.id != statusId }
        // Removed from every list.
        _statuses.value = _statuses.value.filter { it.id != statusId }
        // Including muted stories.
        _mutedStatuses.value =
            _mutedStatuses.value.filter { it.id != statusId }
        // Saved before the server call.
        persistPrefs()
        // The server delete runs in the background. runCatching and the empty callbacks mean
        // failures are not reported.
        CoroutineScope(Dispatchers.IO).launch { runCatching { GapporaLiveClient.deleteStatus(statusId, {}, {}) } }
    }

    /** Mark a status story as seen for the current user. */
    fun markStatusSeen(statusId: String) {
        // viewCount rises by one on every call, including for a story already marked seen.
        _statuses.value =
            _statuses.value.map { s ->
                if (s.id == statusId) s.copy(isSeen = true, viewCount = s.viewCount + 1) else s
            }
        // Muted stories are marked seen the same way.
        _mutedStatuses.value =
            _mutedStatuses.value.map { s ->
                if (s.id == statusId) s.copy(isSeen = true, viewCount = s.viewCount + 1) else s
            }
        // Saved so the seen state survives a restart.
        persistPrefs()
        // The view is recorded on the server in the background.
        CoroutineScope(Dispatchers.IO).launch {
            // Failures are dropped.
            runCatching { GapporaLiveClient.recordStatusView(statusId) }
        }
    }

    /**
     * Fetch the viewer list for one of my statuses from the server and pass it
     * to [onResult].
     */
    fun fetchStatusViewers(statusId: String, onResult: (List<ServerStatusViewer>) -> Unit) {
        // StatusViewersFailure receives onResult, so the caller is also called when the fetch
        // fails.
        GapporaLiveClient.fetchStatusViewers(statusId, onResult, StatusViewersFailure(onResult))
    }

    fun muteContactStatus(userId: String) {
        // Every visible story by this author, flagged muted.
        val toMute = _statuses.value.filter { it.userId == userId }
            .map { it.copy(isMuted = true) }
        // Removed from the visible list.
        _statuses.value =
            _statuses.value.filter { it.userId != userId }
        // Added after the stories already muted.
        _mutedStatuses.value = _mutedStatuses.value + toMute
        // Saved before the server call.
        persistPrefs()
        // The server call's outcome is ignored.
        CoroutineScope(Dispatchers.IO).launch { runCatching { GapporaLiveClient.muteStatus(userId, {}, {}) } }
    }

    fun unmuteContactStatus(userId: String) {
        // Every muted story by this author, with the muted flag cleared.
        val toUnmute = _mutedStatuses.value.filter { it.userId == userId }
            .map { it.copy(isMuted = false) }
        // Removed from the muted list.
        _mutedStatuses.value =
            _mutedStatuses.value.filter { it.userId != userId }
        // Added after the visible stories.
        _statuses.value = _statuses.value + toUnmute
        // Saved before the server call.
        persistPrefs()
        // The server call's outcome is ignored.
        CoroutineScope(Dispatchers.IO).launch { runCatching { GapporaLiveClient.unmuteStatus(userId, {}, {}) } }
    }

    fun setStatusPrivacy(
        scope: String,
        excluded: Set<String> = emptySet(),
        included: Set<String> = emptySet()
    ) {
        // The scope string addStatusStory reads.
        _statusPrivacy.value = scope
        // Both sets are replaced whatever the scope. addStatusStory decides which one is sent.
        _statusExcludedIds.value = excluded
        // The included ids.
        _statusIncludedIds.value = included
    }

    // ─── Incoming server updates ──────────────────────────────────────────────

    /** Upsert an incoming server status story. */
    internal fun handleIncomingStatus(item: ServerStatusItem) {
        // An author counts as muted when any of their stories is in the muted list.
        val isMuted = _mutedStatuses.value.any { it.userId == item.userId }
        // Mapped as someone else's story.
        val story   = mapServerStatus(item, isMyStatus = false, isMuted = isMuted)
        // Muted stories go to the muted list.
        if (isMuted) {
            // Upsert: an existing copy of the same id is replaced and the story goes to the front.
            _mutedStatuses.value =
                listOf(story) + _mutedStatuses.value.filter { it.id != item.id }
        } else {
            // Otherwise to the visible list, also upserted at the front.
            _statuses.value =
                listOf(story) + _statuses.value.filter { it.id != item.id }
        }
        // Saved so the story survives a restart.
        persistPrefs()
    }

    /** Remove a status story by id. */
    internal fun handleDeletedStatus(statusId: String, authorId: String) {
        // The id is removed from every list, whichever one held it.
        _myStatuses.value = _myStatuses.value.filter { it.id != statusId }
        // The visible list.
        _statuses.value = _statuses.value.filter { it.id != statusId }
        // The muted list.
        _mutedStatuses.value = _mutedStatuses.value.filter { it.id != statusId }
        // Saved so the removal survives a restart.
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
