package chat.nco.app.data.repository

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.CountryCatalog
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.GapporaUserContact
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DemoDataRepository {
    private const val TAG = "DemoDataRepository"

    private val repoScope = CoroutineScope(Dispatchers.IO)

    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())

    private val _simSlots = MutableStateFlow(
        listOf(
            SimCardSlot(0, "Jio SIM", "+91 98765 43210", "8391", "+91", "🇮🇳", "India", isOnline = false),
            SimCardSlot(1, "Airtel SIM", "+91 99887 76655", "4427", "+91", "🇮🇳", "India", isOnline = false)
        )
    )

    private val _myPhoneNumber = MutableStateFlow("+91 98765 43210")
    /**
     * Holds a 1-based slot number, while SimCardSlot.slotIndex is 0-based, so readers subtract 1.
     * The default 1 selects slotIndex 0.
     */
    private val _activeSimSlot = MutableStateFlow(1)

    // ====================== CONTACT MATCHING ======================

    private val _matchedContacts = MutableStateFlow<List<GapporaUserContact>>(emptyList())
    val matchedContacts: StateFlow<List<GapporaUserContact>> = _matchedContacts

    private var localContactsByLast10 = mapOf<String, String>()

    // ====================== PUBLIC CHAT OPERATIONS ======================

    fun startNewDirectChatAsync(
        contactName: String,
        phoneNumber: String,
        requireInvitation: Boolean,
        onReady: (String) -> Unit
    ) {
        val cleanPhone = phoneNumber.trim()

        // Fast local dedup by phone number or title
        val cleanDig = cleanPhone.filter { it.isDigit() }
        // Matching uses the last 10 digits so country prefixes are ignored. For example, "+91
        // 98765 43210" gives digits "919876543210" and the key "9876543210".
        val last10 = if (cleanDig.length > 10) cleanDig.takeLast(10) else cleanDig
        // A phone match needs at least 7 digits, so short numbers never collide. Failing that, a
        // case-insensitive title match against the trimmed name reuses the chat.
        val existing = _chats.value.firstOrNull { chat ->
            val cDig = chat.phoneNumber?.filter { it.isDigit() } ?: ""
            val c10 = if (cDig.length > 10) cDig.takeLast(10) else cDig
            (last10.length >= 7 && c10 == last10) ||
            (contactName.isNotBlank() && chat.title.equals(contactName.trim(), ignoreCase = true))
        }
        if (existing != null) {
            onReady(existing.id)
            return
        }

        GapporaLiveClient.createOrResolveDirectChat(contactName, cleanPhone, true) reply@{ remoteChatId, _, _ ->
            if (remoteChatId.isNullOrBlank()) {
                // Backend unreachable — create a LOCAL placeholder so UI can navigate immediately.
                val localId = "local-${UUID.randomUUID()}"
                val title = contactName.ifBlank { cleanPhone.ifBlank { "New Contact" } }
                val ts = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
                val pendingChat = ChatSummary(
                    id = localId,
                    title = title,
                    subtitle = "Direct chat · Offline",
                    unreadCount = 0,
                    messages = emptyList(),
                    isOnline = false,
                    isTyping = false,
                    isArchived = false,
                    isBlocked = false,
                    notificationText = null,
                    lastSeenText = "Offline draft",
                    lastMessageTime = ts,
                    phoneNumber = cleanPhone,
                    deliveryState = DeliveryState.READ
                )
                _chats.value = listOf(pendingChat) + _chats.value
                persistPrefs()
                onReady(localId)
                return@reply
            }
            onReady(remoteChatId)
        }
    }

    fun startNewDirectChat(contactName: String, phoneNumber: String): String {
        val title = contactName.ifBlank { phoneNumber.ifBlank { "New Contact" } }
        // This id is only used until the server replies. After the swap below, no chat keeps this
        // id, so callers holding it find nothing.
        val newChatId = "chat-${UUID.randomUUID().toString().take(8)}"
        val nowTimeStr = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())

        val newChat = ChatSummary(
            id = newChatId,
            title = title,
            subtitle = phoneNumber.trim(),
            unreadCount = 0,
            lastSeenText = "Direct chat started · $phoneNumber",
            lastMessageTime = nowTimeStr,
            lastActivityEpochMs = System.currentTimeMillis(),
            deliveryState = DeliveryState.READ
        )

        _chats.value = listOf(newChat) + _chats.value
        persistPrefs()

        GapporaLiveClient.createOrResolveDirectChat(contactName, phoneNumber) { remoteChatId, _, _ ->
            if (!remoteChatId.isNullOrBlank()) {
                // If the local chat was removed before the reply arrived, the reply is dropped
                // rather than re-creating it.
                val localChat = _chats.value.firstOrNull { it.id == newChatId } ?: return@createOrResolveDirectChat
                // Messages cached under the temporary id are carried over to the remote-id copy.
                val aliasedMessages = GapporaLiveClient.getCachedMessagesFor(newChatId)
                val freshRemoteCopy = localChat.copy(id = remoteChatId, remoteChatId = remoteChatId, messages = aliasedMessages)
                // Both the temporary entry and any earlier entry with the remote id are removed,
                // so the chat appears exactly once, at the front.
                _chats.value = listOf(freshRemoteCopy) + _chats.value.filter { it.id != newChatId && it.id != remoteChatId }
                persistPrefs()
            }
        }

        return newChatId
    }

    // ====================== SIM SLOT HANDLERS ======================

    fun updateSimSlotData(slotIndex: Int, phoneNumber: String, carrierName: String) {
        val cleanPhone = phoneNumber.trim()
        val cleanCarrier = carrierName.trim()
        _simSlots.value = _simSlots.value.map {
            if (it.slotIndex == slotIndex) {
                it.copy(phoneNumber = cleanPhone, carrier = cleanCarrier)
            } else it
        }
        // The number becomes the user's own only for the active slot, or when none is set yet.
        // Active slot 1 matches slotIndex 0.
        if (cleanPhone.isNotBlank() && (slotIndex == _activeSimSlot.value - 1 || _myPhoneNumber.value.isBlank())) {
            _myPhoneNumber.value = cleanPhone
        }
        persistPrefs()

        // Registration is retried only while no access token is held.
        if (GapporaLiveClient.accessToken.isBlank()) {
            syncRegistrationWithBackend()
        }
    }

    /** Detect real SIM phone numbers from device using SubscriptionManager. */
    @SuppressLint("MissingPermission")
    fun detectRealSimsAndCountry(context: Context) {
        try {
            // ── Determine device country from TelephonyManager (no permission), else locale
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simCountryIso = tm?.simCountryIso?.uppercase()
            val networkCountryIso = tm?.networkCountryIso?.uppercase()
            val localeCountry = Locale.getDefault().country.uppercase()
            // The country comes from the SIM, then the network, then the locale, then "IN".
            // Locale.country may be an empty string, which counts as blank.
            val deviceCountryIso = when {
                !simCountryIso.isNullOrBlank() -> simCountryIso
                !networkCountryIso.isNullOrBlank() -> networkCountryIso
                !localeCountry.isNullOrBlank() -> localeCountry
                else -> "IN"
            }
            // This relies on CountryCatalog containing "IN". Otherwise the !! throws, and the
            // outer catch only logs it.
            val deviceCountry = CountryCatalog.findByIso(deviceCountryIso) ?: CountryCatalog.findByIso("IN")!!
            val deviceDialCode = deviceCountry.dialCode

            val hasPhoneState = ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED

            // ── Real SIM detection via SubscriptionManager
            val hasPhoneNumbers = ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_NUMBERS
            ) == PackageManager.PERMISSION_GRANTED

            val subMgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                as? SubscriptionManager

            val detected = mutableListOf<SimCardSlot>()
            // Without READ_PHONE_STATE nothing is detected, so the stored slots are kept.
            if (hasPhoneState && subMgr != null) {
                val subs = subMgr.activeSubscriptionInfoList
                subs?.forEachIndexed { i, sub ->
                    var number = ""
                    // Without READ_PHONE_NUMBERS the number stays empty, but the carrier and
                    // identifier are still recorded.
                    if (hasPhoneNumbers) {
                        // For API 33+ use getPhoneNumber(); fallback to sub.number
                        try {
                            if (Build.VERSION.SDK_INT >= 33) {
                                number = subMgr.getPhoneNumber(sub.subscriptionId) ?: ""
                            }
                            if (number.isBlank()) {
                                number = sub.number ?: ""
                            }
                        } catch (e: Exception) {
                            // Keep whatever number could be read
                        }
                    }

                    // A blank carrier name falls back to displayName. A null carrier name gives
                    // "SIM n", numbered from 1.
                    val carrier = sub.carrierName?.toString()?.let { name ->
                        if (name.isBlank()) sub.displayName?.toString() else name
                    } ?: "SIM ${i + 1}"
                    val iccLast4 = sub.iccId?.takeLast(4) ?: "SIM${i + 1}"
                    detected.add(
                        SimCardSlot(
                            slotIndex = i,
                            carrier = carrier,
                            phoneNumber = number,
                            simIdentifier = "...$iccLast4",
                            dialCode = deviceDialCode,
                            countryFlag = deviceCountry.flag,
                            countryName = deviceCountry.name,
                            isOnline = false,
                            isEnabled = true
                        )
                    )
                    // Only the first readable number fills an empty own number. Later SIMs never
                    // overwrite it.
                    if (number.isNotBlank() && _myPhoneNumber.value.isBlank()) {
                        _myPhoneNumber.value = number
                        persistPrefs()
                    }
                }
            }

            if (detected.isNotEmpty()) {
                val current = _simSlots.value
                val activeIdx = _activeSimSlot.value - 1
                // The detected list replaces all slots, and stored slots beyond its length are
                // dropped. The number comes from detection first, then the stored number at the
                // same index, then the own number for the active slot.
                val merged = detected.mapIndexed { idx, d ->
                    val existing = current.find { it.slotIndex == idx }
                    val phoneNumber = when {
                        d.phoneNumber.isNotBlank() -> d.phoneNumber
                        existing?.phoneNumber?.isNotBlank() == true -> existing.phoneNumber
                        idx == activeIdx && _myPhoneNumber.value.isNotBlank() -> _myPhoneNumber.value
                        else -> ""
                    }
                    d.copy(
                        phoneNumber = phoneNumber
                    )
                }
                _simSlots.value = merged
                persistPrefs()
            } else if (_myPhoneNumber.value.isNotBlank()) {
                // When no SIM is detected, existing slots are kept. Only a blank active slot is
                // filled from the own number.
                val current = _simSlots.value
                val activeIdx = _activeSimSlot.value - 1
                _simSlots.value = current.map {
                    if (it.slotIndex == activeIdx && it.phoneNumber.isBlank()) {
                        it.copy(phoneNumber = _myPhoneNumber.value)
                    } else {
                        it
                    }
                }
                persistPrefs()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to detect real SIM info: ${e.message}")
        }
    }

    private fun last10Digits(number: String): String {
        val d = number.filter { it.isDigit() }
        return if (d.length > 10) d.takeLast(10) else d
    }

    fun hasContactsPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    fun localContactName(number: String): String {
        val key = last10Digits(number)
        // Keys shorter than 7 digits are never indexed, so they always give "".
        if (key.length < 7) return ""
        return localContactsByLast10[key].orEmpty()
    }

    /**
     * Content-provider scan off the main thread: load all phone numbers from the
     * device contacts using a URI-cursor (no ContactsContract import) and index
     * them by last-10 digits.
     */
    fun loadPhoneContactsAndMatch(context: Context) {
        if (!hasContactsPermission(context)) return
        val appCtx = context.applicationContext
        // This runs on IO and returns at once. Until it finishes, lookups use the previous index,
        // which starts empty.
        repoScope.launch {
            try {
                val indexed = HashMap<String, String>()
                val uri = Uri.parse("content://com.android.contacts/data")
                val cursor = appCtx.contentResolver.query(
                    uri,
                    null,
                    "mimetype = ?",
                    arrayOf("vnd.android.cursor.item/phone_v2"),
                    "display_name ASC"
                )
                cursor?.use { c ->
                    val nameIdx = c.getColumnIndex("data1")
                    val nidIdx = c.getColumnIndex("display_name")
                    while (c.moveToNext()) {
                        val number = c.getString(nameIdx)?.trim().orEmpty()
                        val name = c.getString(nidIdx)?.trim().orEmpty()
                        if (number.isBlank() || name.isBlank()) continue
                        val key = last10Digits(number)
                        if (key.length >= 7 && !indexed.containsKey(key)) {
                            indexed[key] = name
                        }
                    }
                }
                // The map is replaced in one assignment and never changed in place.
                localContactsByLast10 = indexed
            } catch (e: Exception) {
                Log.w(TAG, "Local contact load failed: ${e.message}")
                // On failure the index is cleared rather than left partly built.
                localContactsByLast10 = emptyMap()
            }
        }
    }

}
