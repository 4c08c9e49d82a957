package chat.nco.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.CallRecord
import chat.nco.app.data.models.Channel
import chat.nco.app.data.models.ChannelPost
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.ChatWallpaperType
import chat.nco.app.data.models.Community
import chat.nco.app.data.models.LanguageCatalog
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.data.net.GapporaUserContact
import chat.nco.app.data.net.NearbyBleDiscovery
import chat.nco.app.data.net.NearbyPeerDevice
import chat.nco.app.data.net.PendingInvitation
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A process-wide singleton: all screens share these flows, and their state lasts for the life of
 * the process.
 */
object DemoDataRepository {
    
    private val repoScope = CoroutineScope(Dispatchers.IO)

    // --- PERSISTENCE ENGINE ---
    // All saves run on a dedicated single-thread daemon executor, off the UI thread.
    private val persistenceExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nco-persistence").apply { isDaemon = true }
    }
    /**
     * A single-thread dispatcher runs persistence coroutines one at a time, in the order the
     * executor receives them, so two saves never write concurrently.
     */
    private val persistenceDispatcher = persistenceExecutor.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps a failed save from cancelling the scope, so later saves can still be
     * launched.
     */
    private val persistenceScope = CoroutineScope(persistenceDispatcher + SupervisorJob())
    /**
     * Holds the most recently started save job, if any.
     */
    private var pendingPersistJob: Job? = null

    // --- BACKGROUND NETWORK SYNC ---
    private var backgroundSyncJob: Job? = null

    /**
     * One shared Gson instance is used for every serialization in this object.
     */
    private val gson = Gson()
    /**
     * Both stay null until something assigns them. Every preference write goes through ?., so
     * until then a write changes the flow and nothing is stored.
     */
    private var appContext: Context? = null
    private var sharedPreferences: SharedPreferences? = null

    // --- LOCAL SOCIAL CHATS (conversations between users) ---
    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())
    /**
     * Each public flow is a read-only view of its private MutableStateFlow, so only this object
     * can change the value.
     */
    val chats: StateFlow<List<ChatSummary>> = _chats.asStateFlow()

    // --- TEMPORAL STATUS STORIES ---
    private val _statuses = MutableStateFlow<List<UserStatusStory>>(emptyList())
    val statuses: StateFlow<List<UserStatusStory>> = _statuses.asStateFlow()

    private val _myStatuses = MutableStateFlow<List<UserStatusStory>>(emptyList())
    val myStatuses: StateFlow<List<UserStatusStory>> = _myStatuses.asStateFlow()

    // --- MUTED STATUSES ---
    private val _mutedStatuses = MutableStateFlow<List<UserStatusStory>>(emptyList())
    val mutedStatuses: StateFlow<List<UserStatusStory>> = _mutedStatuses.asStateFlow()

    // --- ADVANCED STATUS PRIVACY SETTINGS ---
    private val _statusPrivacy = MutableStateFlow("all_contacts")
    val statusPrivacy: StateFlow<String> = _statusPrivacy.asStateFlow()

    private val _statusExcludedIds = MutableStateFlow<Set<String>>(emptySet())
    val statusExcludedIds: StateFlow<Set<String>> = _statusExcludedIds.asStateFlow()

    private val _statusIncludedIds = MutableStateFlow<Set<String>>(emptySet())
    val statusIncludedIds: StateFlow<Set<String>> = _statusIncludedIds.asStateFlow()

    // --- MESSAGES per chat thread ---
    private val _messages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    val messages: StateFlow<Map<String, List<ChatMessage>>> = _messages.asStateFlow()

    // --- SOVEREIGN COMMUNITY MANAGEMENT (Groups/Communities) ---
    private val _communities = MutableStateFlow<List<Community>>(emptyList())
    val communities: StateFlow<List<Community>> = _communities.asStateFlow()

    // --- SOVEREIGN CHANNELS & BROADCASTING ---
    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    private val _channelPosts = MutableStateFlow<Map<String, List<ChannelPost>>>(emptyMap())
    val channelPosts: StateFlow<Map<String, List<ChannelPost>>> = _channelPosts.asStateFlow()

    // --- MULTI-PROFILE SIM CARD SLOTS & TOGGLES ---
    private val _simSlots = MutableStateFlow<List<SimCardSlot>>(emptyList())
    val simSlots: StateFlow<List<SimCardSlot>> = _simSlots.asStateFlow()

    private val _isSimBound = MutableStateFlow(true)
    val isSimBound: StateFlow<Boolean> = _isSimBound.asStateFlow()

    private val _zeroDataLossProtection = MutableStateFlow(true)
    val zeroDataLossProtection: StateFlow<Boolean> = _zeroDataLossProtection.asStateFlow()

    // --- APP THEME & CUSTOM WALLPAPERS ---
    private val _appTheme = MutableStateFlow(AppThemeMode.EMERALD_DARK)
    val appTheme: StateFlow<AppThemeMode> = _appTheme.asStateFlow()

    private val _chatWallpaper = MutableStateFlow(ChatWallpaperType.DOODLE)
    val chatWallpaper: StateFlow<ChatWallpaperType> = _chatWallpaper.asStateFlow()

    private val _customWallpaperUri = MutableStateFlow<String?>(null)
    val customWallpaperUri: StateFlow<String?> = _customWallpaperUri.asStateFlow()

    // --- CHAT LOCKS & BLOCKED CONTACTS ---
    private val _lockedChatIds = MutableStateFlow<Set<String>>(emptySet())
    val lockedChatIds: StateFlow<Set<String>> = _lockedChatIds.asStateFlow()

    private val _blockedContactIds = MutableStateFlow<Set<String>>(emptySet())
    val blockedContactIds: StateFlow<Set<String>> = _blockedContactIds.asStateFlow()

    // --- ONBOARDING & LEGAL ---
    private val _isPhoneVerified = MutableStateFlow(false)
    val isPhoneVerified: StateFlow<Boolean> = _isPhoneVerified.asStateFlow()

    private val _isTermsAccepted = MutableStateFlow(false)
    val isTermsAccepted: StateFlow<Boolean> = _isTermsAccepted.asStateFlow()

    /**
     * The flow is set first, so observers react even if the preferences are not yet available.
     * apply() updates the in-memory preferences at once and writes to disk asynchronously.
     */
    fun acceptTerms() {
        _isTermsAccepted.value = true
        sharedPreferences?.edit()?.putBoolean("is_terms_accepted", true)?.apply()
    }

    private val _hasSeenFeatureIntroduction = MutableStateFlow(false)
    val hasSeenFeatureIntroduction: StateFlow<Boolean> = _hasSeenFeatureIntroduction.asStateFlow()

    fun markFeatureIntroductionSeen() {
        _hasSeenFeatureIntroduction.value = true
        sharedPreferences?.edit()?.putBoolean("has_seen_feature_introduction", true)?.apply()
    }

    /**
     * This writes an explicit false instead of removing the key, so a stored value still exists
     * after a reset.
     */
    fun resetFeatureIntroductionSeen() {
        _hasSeenFeatureIntroduction.value = false
        sharedPreferences?.edit()?.putBoolean("has_seen_feature_introduction", false)?.apply()
    }

    // --- SCREEN SECURITY ---
    private val _screenSecurityEnabled = MutableStateFlow(true)
    val screenSecurityEnabled: StateFlow<Boolean> = _screenSecurityEnabled.asStateFlow()

    // --- SERVER URL ---
    private val _serverBaseUrl = MutableStateFlow("http://10.232.93.83:8080")
    val serverBaseUrl: StateFlow<String> = _serverBaseUrl.asStateFlow()

    // Runs between the flows above and the ones below, as the declaration order dictates.
    init {
        // Kotlin runs property initializers and init blocks in source order, so every property
        // declared below this block is still null when loadInitialData runs. Touching one of them
        // from there throws a NullPointerException. Restoring one there is not possible either,
        // because its initializer would overwrite the value afterwards. Moving a property across
        // this block changes what loadInitialData can use.
        loadInitialData()
    }

    // --- TOAST MESSAGE ---
    private val _toastMessage = MutableStateFlow<String?>(null)
    /**
     * This and everything after it is created after loadInitialData has returned. Saved values for
     * the profile, onboarding and call history fields below therefore cannot be restored by that
     * call without moving the fields above the init block.
     */
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    // --- IN-FLIGHT OPERATION KEYS ---
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    // --- MEDIA UPLOAD CACHE: original file path -> uploaded URL (avoids re-uploading) ---
    private val uploadedMediaCache = ConcurrentHashMap<String, String>()

    // --- LIVE LOCATION JOBS: active live-location coroutines ---
    private val liveLocationJobs = ConcurrentHashMap<String, Job>()

    // --- LOCAL-ONLY CHAT DELETION: deleted chat IDs ---
    private val _deletedChatIds = MutableStateFlow<Set<String>>(emptySet())

    // --- PER-CHAT SCROLL POSITION ---
    // Key: chatId, Value: (first visible message id, scroll offset)
    private val scrollPositions = ConcurrentHashMap<String, Pair<String, Int>>()

    // --- CALL RECORDS: call history ---
    private val _callRecords = MutableStateFlow<List<CallRecord>>(emptyList())
    val callRecords: StateFlow<List<CallRecord>> = _callRecords.asStateFlow()

    // --- ONBOARDING: has the user completed profile setup? ---
    private val _isOnboarded = MutableStateFlow(false)
    /**
     * The false default here is still in place after startup until something later in the program
     * assigns it, because this initializer runs after loadInitialData.
     */
    val isOnboarded: StateFlow<Boolean> = _isOnboarded.asStateFlow()

    // --- USER PROFILE ---
    private val _myUserName = MutableStateFlow("")
    val myUserName: StateFlow<String> = _myUserName.asStateFlow()

    private val _myPhoneNumber = MutableStateFlow("")
    val myPhoneNumber: StateFlow<String> = _myPhoneNumber.asStateFlow()

    private val _myAvatarUri = MutableStateFlow<String?>(null)
    val myAvatarUri: StateFlow<String?> = _myAvatarUri.asStateFlow()

    private val _myBio = MutableStateFlow("Jai Hind 🇮🇳 · Sovereign Private Messaging")
    val myBio: StateFlow<String> = _myBio.asStateFlow()

    /**
     * The code and the label come from two separate resolveDefaultLanguage calls, so they match
     * only as long as that call returns the same language both times.
     */
    private val _myLanguageCode = MutableStateFlow<String>(LanguageCatalog.resolveDefaultLanguage().code)
    val myLanguageCode: StateFlow<String> = _myLanguageCode.asStateFlow()

    private val _myLanguage = MutableStateFlow<String>(LanguageCatalog.resolveDefaultLanguage().combinedLabel)
    val myLanguage: StateFlow<String> = _myLanguage.asStateFlow()

    private val _autoTranslate = MutableStateFlow(true)
    val autoTranslate: StateFlow<Boolean> = _autoTranslate.asStateFlow()

    // --- PRIVACY PROTOCOL CONFIGURATION ---
    private val _privacyPresence = MutableStateFlow(false)
    val privacyPresence: StateFlow<Boolean> = _privacyPresence.asStateFlow()

    private val _privacyMeshRelay = MutableStateFlow(true)
    val privacyMeshRelay: StateFlow<Boolean> = _privacyMeshRelay.asStateFlow()

    // Whether other clients can see this device in the nearby discovery list. On by default.
    private val _privacyNearbyDiscovery = MutableStateFlow(true)
    val privacyNearbyDiscovery: StateFlow<Boolean> = _privacyNearbyDiscovery.asStateFlow()

    private val _privacyGroupInvites = MutableStateFlow(false)
    val privacyGroupInvites: StateFlow<Boolean> = _privacyGroupInvites.asStateFlow()

    private val _privacyReadReceipts = MutableStateFlow(true)
    val privacyReadReceipts: StateFlow<Boolean> = _privacyReadReceipts.asStateFlow()

    // --- SIM SLOT TRACKING ---
    private val _activeSimSlot = MutableStateFlow(1) // Default to Slot 1
    val activeSimSlot: StateFlow<Int> = _activeSimSlot.asStateFlow()

    // --- INVITATIONS, NEARBY DEVICES & DIRECTORY ---
    private val _pendingInvitations = MutableStateFlow<List<PendingInvitation>>(emptyList())
    val pendingInvitations: StateFlow<List<PendingInvitation>> = _pendingInvitations.asStateFlow()

    private val _nearbyDevices = MutableStateFlow<List<NearbyPeerDevice>>(emptyList())
    val nearbyDevices: StateFlow<List<NearbyPeerDevice>> = _nearbyDevices.asStateFlow()

    private val _gapporaDirectoryContacts = MutableStateFlow<List<GapporaUserContact>>(emptyList())
    val gapporaDirectoryContacts: StateFlow<List<GapporaUserContact>> = _gapporaDirectoryContacts.asStateFlow()

    // BLE scanner availability.
    private val _bluetoothNearbyState = MutableStateFlow(NearbyBleDiscovery.Availability.UNSUPPORTED)
    val bluetoothNearbyState: StateFlow<NearbyBleDiscovery.Availability> = _bluetoothNearbyState.asStateFlow()

    // Status message of the background profile sync.
    private val _profileSyncMessage = MutableStateFlow<String?>(null)
    val profileSyncMessage: StateFlow<String?> = _profileSyncMessage.asStateFlow()

    // --- COUNTRY ---
    private val _myCountry = MutableStateFlow("")
    val myCountry: StateFlow<String> = _myCountry.asStateFlow()

    // --- LOCAL-TO-BACKEND NUMBER MATCH RESULTS: users whose numbers appear in the
    // device address book.
    private val _matchedContacts = MutableStateFlow<List<GapporaUserContact>>(emptyList())
    val matchedContacts: StateFlow<List<GapporaUserContact>> = _matchedContacts.asStateFlow()

    // Last-10-digits -> on-device display name.
    private var localContactsByLast10: Map<String, String> = emptyMap()

}
