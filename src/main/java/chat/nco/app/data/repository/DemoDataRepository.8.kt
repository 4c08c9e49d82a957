package chat.nco.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.ChatWallpaperType
import chat.nco.app.data.models.LanguageCatalog
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.LocalNetworkTransport
import chat.nco.app.data.net.NearbyBleDiscovery
import chat.nco.app.data.net.NearbyPeerDevice
import chat.nco.app.data.security.SecureStorageManager
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DemoDataRepository {

    /**
     * While this is null, the transport and BLE steps below are skipped without error; state and
     * prefs still update.
     */
    private var appContext: Context? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Every lateinit flow here must be assigned before any method is called; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var _chats: MutableStateFlow<List<ChatSummary>>
    private lateinit var _simSlots: MutableStateFlow<List<SimCardSlot>>
    private lateinit var _appTheme: MutableStateFlow<AppThemeMode>
    private lateinit var _chatWallpaper: MutableStateFlow<ChatWallpaperType>
    private lateinit var _customWallpaperUri: MutableStateFlow<String?>
    private lateinit var _isOnboarded: MutableStateFlow<Boolean>
    private lateinit var _myUserName: MutableStateFlow<String>
    private lateinit var _myPhoneNumber: MutableStateFlow<String>
    private lateinit var _myAvatarUri: MutableStateFlow<String?>
    private lateinit var _myBio: MutableStateFlow<String>
    private lateinit var _myLanguageCode: MutableStateFlow<String>
    private lateinit var _myLanguage: MutableStateFlow<String>
    private lateinit var _autoTranslate: MutableStateFlow<Boolean>
    private lateinit var _privacyPresence: MutableStateFlow<Boolean>
    private lateinit var _privacyMeshRelay: MutableStateFlow<Boolean>
    private lateinit var _privacyNearbyDiscovery: MutableStateFlow<Boolean>
    private lateinit var _privacyGroupInvites: MutableStateFlow<Boolean>
    private lateinit var _privacyReadReceipts: MutableStateFlow<Boolean>
    private lateinit var _activeSimSlot: MutableStateFlow<Int>
    private lateinit var _nearbyDevices: MutableStateFlow<List<NearbyPeerDevice>>
    private lateinit var _profileSyncMessage: MutableStateFlow<String?>
    lateinit var profileSyncMessage: StateFlow<String?>
        private set
    private lateinit var _myCountry: MutableStateFlow<String>
    lateinit var myCountry: StateFlow<String>
        private set

    fun completeOnboarding(name: String, phone: String, languageCode: String) {
        _myUserName.value = name.trim()
        _myPhoneNumber.value = phone.trim()
        // A blank or unknown code keeps the current language, and onboarding still completes.
        if (languageCode.isNotBlank()) {
            val language = LanguageCatalog.findByCode(languageCode)
            if (language != null) {
                _myLanguageCode.value = language.code
                _myLanguage.value = language.combinedLabel
                try {
                    val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(language.code)
                    // A locale failure is only logged so it cannot block onboarding.
                    AppCompatDelegate.setApplicationLocales(appLocale)
                } catch (e: Exception) {
                    Log.w("DemoDataRepository", "Failed to apply app locales: ${e.message}")
                }
            }
        }
        // This is set before persistPrefs so the onboarded flag is included in the save.
        _isOnboarded.value = true

        // Store typed phone into active SIM slot
        val activeIdx = _activeSimSlot.value - 1
        // _activeSimSlot is 1-based and slotIndex is 0-based, so slot 1 matches slotIndex 0. If no
        // slot matches, the list is left unchanged.
        _simSlots.value = _simSlots.value.map {
            if (it.slotIndex == activeIdx) it.copy(phoneNumber = phone.trim()) else it
        }

        persistPrefs()

        // Start local network transport
        appContext?.let { ctx ->
            val userId = GapporaLiveClient.currentUserId.ifBlank {
                // Falls back to the stored id when the live client has none. This gives "" when
                // neither exists or prefs are not set.
                sharedPreferences?.let { p -> SecureStorageManager.safeGetString(p, "gappora_user_id", "") } ?: ""
            }
            LocalNetworkTransport.start(
                context = ctx,
                localUserId = userId,
                localUserName = name.trim(),
                localPhoneNumber = phone.trim()
            )
        }

        // Sync registration with backend
        syncRegistrationWithBackend()
    }

    fun updateProfile(name: String, bio: String, avatarUri: String? = null, phone: String? = null) {
        // Blank name or bio keeps the old value, but the raw name is still passed to
        // pushProfileToServer.
        if (name.isNotBlank()) {
            _myUserName.value = name
        }
        if (bio.isNotBlank()) {
            _myBio.value = bio
        }
        if (avatarUri != null) {
            _myAvatarUri.value = avatarUri
        }
        // This must be computed before _myPhoneNumber is overwritten below, or it would always be
        // false. An unchanged phone is sent to the server as "" so only a new number is pushed.
        val phoneChanged = !phone.isNullOrBlank() && phone.trim() != _myPhoneNumber.value
        if (!phone.isNullOrBlank()) {
            _myPhoneNumber.value = phone.trim()
            // Sync phone to active SIM slot
            val activeIdx = _activeSimSlot.value - 1
            _simSlots.value = _simSlots.value.map {
                if (it.slotIndex == activeIdx) it.copy(phoneNumber = phone.trim()) else it
            }
        }
        persistPrefs()
        // Restart LocalNetworkTransport with the updated identity
        appContext?.let { ctx ->
            val userId = GapporaLiveClient.currentUserId.ifBlank {
                sharedPreferences?.let { p -> SecureStorageManager.safeGetString(p, "gappora_user_id", "") } ?: ""
            }
            LocalNetworkTransport.start(
                context = ctx,
                localUserId = userId,
                localUserName = _myUserName.value,
                localPhoneNumber = _myPhoneNumber.value
            )
        }
        // Push updated name/phone to backend
        pushProfileToServer(name, if (phoneChanged) phone!!.trim() else "")
    }

    fun consumeProfileSyncMessage() {
        _profileSyncMessage.value = null
    }

    fun setMyCountry(country: String) {
        _myCountry.value = country
        // Written straight to prefs rather than through persistPrefs.
        sharedPreferences?.edit()?.putString("my_country", country)?.apply()
    }

    private fun pushProfileToServer(name: String, newPhone: String) {
        // Without an access token, a full registration sync runs instead, even when name and phone
        // are both blank.
        if (GapporaLiveClient.accessToken.isBlank()) {
            syncRegistrationWithBackend()
            return
        }
        // A blank name and an unchanged phone leave nothing to send.
        if (name.isBlank() && newPhone.isBlank()) return
        val activeIdx = _activeSimSlot.value - 1
        val simOperator = _simSlots.value.firstOrNull { it.slotIndex == activeIdx }?.carrierName ?: ""
        GapporaLiveClient.updateProfileOnServer(name, newPhone, simOperator) { success, err ->
            if (!success) {
                // Errors mentioning "taken" are shown as is. Any other failure gets a prefix, and
                // a null error reads as "null".
                _profileSyncMessage.value = if (err?.contains("taken", ignoreCase = true) == true) {
                    err
                } else {
                    "Profile update failed: $err"
                }
            }
        }
    }

    fun removeAvatar() {
        _myAvatarUri.value = null
        persistPrefs()
    }

    fun updateLanguage(lang: String, autoTrans: Boolean) {
        _myLanguage.value = lang
        _autoTranslate.value = autoTrans
        persistPrefs()
    }

    fun updatePrivacySettings(
        presence: Boolean,
        meshRelay: Boolean,
        nearbyDiscovery: Boolean,
        groupInvites: Boolean,
        readReceipts: Boolean
    ) {
        _privacyPresence.value = presence
        _privacyMeshRelay.value = meshRelay
        _privacyNearbyDiscovery.value = nearbyDiscovery
        _privacyGroupInvites.value = groupInvites
        _privacyReadReceipts.value = readReceipts
        persistPrefs()
        // Sync with backend immediately
        GapporaLiveClient.setNearbyDiscoveryOnServer(nearbyDiscovery)
        updateBluetoothDiscovery()
    }

    fun setActiveSimSlot(slot: Int) {
        _activeSimSlot.value = slot
        // Sync profile phone number to the newly active SIM's number
        val targetSlot = _simSlots.value.firstOrNull { it.slotIndex == slot - 1 }
        // A slot with a blank number keeps the current profile phone.
        if (targetSlot != null && targetSlot.phoneNumber.isNotBlank()) {
            _myPhoneNumber.value = targetSlot.phoneNumber.trim()
        }
        persistPrefs()
        // Sync registration with backend
        syncRegistrationWithBackend()
    }

    fun setNearbyDiscoveryEnabled(enabled: Boolean) {
        _privacyNearbyDiscovery.value = enabled
        persistPrefs()
        GapporaLiveClient.setNearbyDiscoveryOnServer(enabled)
        updateBluetoothDiscovery()
        if (enabled) {
            appContext?.let { ctx ->
                val userId = GapporaLiveClient.currentUserId.ifBlank {
                    sharedPreferences?.let { p -> SecureStorageManager.safeGetString(p, "gappora_user_id", "") } ?: ""
                }
                LocalNetworkTransport.start(
                    context = ctx,
                    localUserId = userId,
                    localUserName = _myUserName.value,
                    localPhoneNumber = _myPhoneNumber.value
                )
                // The device list is refreshed only after the transport has been started.
                refreshNearbyDevices()
            }
        } else {
            LocalNetworkTransport.stop()
            // The list is cleared so stale peers do not stay visible after discovery is turned
            // off.
            _nearbyDevices.value = emptyList()
        }
    }

    /** Enable Bluetooth discovery only while app is in foreground. */
    fun setAppForegroundState(isForeground: Boolean) {
        LocalNetworkTransport.setForegroundState(isForeground)
        // In the foreground with discovery off, only the transport's foreground state changes.
        if (isForeground && _privacyNearbyDiscovery.value) {
            updateBluetoothDiscovery()
            refreshNearbyDevices()
        } else if (!isForeground) {
            // BLE is stopped on backgrounding whatever the privacy setting is.
            appContext?.let { ctx -> NearbyBleDiscovery.stop(ctx) }
        }
    }

    fun setAppTheme(theme: AppThemeMode) {
        _appTheme.value = theme
        persistPrefs()
    }

    fun setChatWallpaper(type: ChatWallpaperType, customUri: String? = null) {
        _chatWallpaper.value = type
        if (customUri != null) {
            _customWallpaperUri.value = customUri
        }
        persistPrefs()
    }

    fun togglePinChats(conversationIds: Set<String>) {
        // All chats toggled in one call share the same pinnedAt.
        val now = System.currentTimeMillis()
        _chats.value = _chats.value.map {
            if (it.id in conversationIds) {
                val newPinned = !it.isPinned
                // Each selected chat flips on its own, so a mixed selection swaps states. An
                // unpinned chat has pinnedAt 0.
                it.copy(isPinned = newPinned, pinnedAt = if (newPinned) now else 0L)
            } else it
        }
        persistPrefs()
    }

    fun toggleArchiveChats(conversationIds: Set<String>) {
        _chats.value = _chats.value.map {
            if (it.id in conversationIds) it.copy(isArchived = !it.isArchived) else it
        }
        persistPrefs()
    }

    /** Parses an ISO 8601 timestamp to epoch milliseconds; returns 0 when blank or unparseable. */
    fun parseIso8601ToEpochMs(isoStr: String?): Long {
        if (isoStr.isNullOrBlank()) return 0L
        return try {
            // Instant.parse needs a UTC "Z" form. OffsetDateTime below handles explicit offsets
            // such as +02:00.
            Instant.parse(isoStr).toEpochMilli()
        } catch (e: Exception) {
            try {
                OffsetDateTime.parse(isoStr).toInstant().toEpochMilli()
            } catch (e2: Exception) {
                try {
                    // As a last resort, fractional seconds and "Z" are dropped, and the result is
                    // read as UTC at whole-second precision.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    val cleanStr = if (isoStr.contains(".")) isoStr.substringBefore(".") + "Z" else isoStr
                    val date = sdf.parse(cleanStr.replace("Z", ""))
                    date?.time ?: 0L
                } catch (e3: Exception) {
                    0L
                }
            }
        }
    }

    /** Formats a timestamp as a relative chat display time. */
    fun formatDisplayTime(epochMs: Long): String {
        // Zero or negative, which includes the parse failure value, shows "Active".
        if (epochMs <= 0) return "Active"
        val now = System.currentTimeMillis()
        val diff = now - epochMs

        val nowCal = Calendar.getInstance()
        val msgCal = Calendar.getInstance()
        msgCal.timeInMillis = epochMs

        // Days are compared in the device's default time zone.
        val isSameDay = nowCal.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR) &&
                        nowCal.get(Calendar.DAY_OF_YEAR) == msgCal.get(Calendar.DAY_OF_YEAR)
        if (isSameDay) {
            return SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochMs))
        }

        // Calendar.add rolls back across a year boundary, so the first of January still sees the
        // thirty-first of December as yesterday.
        nowCal.add(Calendar.DAY_OF_YEAR, -1)
        val isYesterday = nowCal.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR) &&
                          nowCal.get(Calendar.DAY_OF_YEAR) == msgCal.get(Calendar.DAY_OF_YEAR)
        if (isYesterday) {
            return "Yesterday"
        }

        // 6 * 24 * 60 * 60 * 1000 = 518,400,000 ms. Anything within six days shows a weekday name.
        // Future times that fall on a different day fail diff >= 0 and get the d/M/yy form.
        if (diff >= 0 && diff <= 6 * 24 * 60 * 60 * 1000L) {
            return SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(epochMs))
        }

        return SimpleDateFormat("d/M/yy", Locale.getDefault()).format(Date(epochMs))
    }

}
