package chat.nco.app.data.repository

import android.content.SharedPreferences
import android.util.Log
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.Channel
import chat.nco.app.data.models.ChannelPost
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.ChatWallpaperType
import chat.nco.app.data.models.Community
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.models.UserStatusStory
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object DemoDataRepository {
  private val gson = Gson()
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope, so later persist calls still
   * run; Dispatchers.Default keeps JSON work and the blocking commit off the main thread.
   */
  private val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Stays null until assigned; until then every persist call returns early and nothing is queued
   * for later.
   */
  private var sharedPreferences: SharedPreferences? = null

  // Debounce job for persistence
  private var pendingPersistJob: kotlinx.coroutines.Job? = null

  /**
   * Each call restarts the timer, so a burst collapses into one write. With the 500 ms default,
   * calls at 0, 200 and 400 ms give a single write near 900 ms.
   */
  fun persistPrefs(debounceMs: Long = 500L) {
    // Cancelling only stops a job still waiting in delay; performDiskPersist does not suspend, so
    // a write already under way runs to the end.
    pendingPersistJob?.cancel()
    pendingPersistJob = persistenceScope.launch {
      delay(debounceMs)
      performDiskPersist()
    }
  }

  /**
   * Skips the wait, but the write still runs on persistenceScope, so this returns before the data
   * reaches disk.
   */
  fun flushPendingPersist() {
    pendingPersistJob?.cancel()
    persistenceScope.launch {
      performDiskPersist()
    }
  }

  /**
   * Writes every setting and collection in one commit, so each save replaces the whole stored
   * snapshot.
   */
  private fun performDiskPersist() {
    // No preferences yet means nothing is written and the call is dropped.
    val prefs = sharedPreferences ?: return
    try {
      // Cache live values safely in memory first
      val chats = _chats.value
      // Each collection is read from its flow once, so the JSON and the saved values match that
      // single read even if the flow changes meanwhile.
      val msgs = _messages.value
      val statuses = _statuses.value
      val myStatuses = _myStatuses.value
      val communities = _communities.value
      val channels = _channels.value
      val postsMap = _channelPosts.value
      val sims = _simSlots.value

      // Everything is serialized before edit() is called, so a Gson failure throws before any put
      // and the earlier stored snapshot stays whole.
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
        putBoolean("is_onboarded", _isOnboarded.value)
        putBoolean("is_phone_verified", _isPhoneVerified.value)
        putBoolean("is_terms_accepted", _isTermsAccepted.value)
        putBoolean("has_seen_feature_introduction", _hasSeenFeatureIntroduction.value)
        putBoolean("screen_security_enabled", _screenSecurityEnabled.value)
        putString("my_user_name", _myUserName.value)
        putString("my_phone_number", _myPhoneNumber.value)
        putString("my_bio", _myBio.value)
        putString("my_avatar_uri", _myAvatarUri.value)
        putString("my_language_code", _myLanguageCode.value)
        putString("my_language", _myLanguage.value)
        // Enums are stored by name; renaming a constant changes what is written and what a later
        // read must match.
        putString("app_theme", _appTheme.value.name)
        putString("chat_wallpaper", _chatWallpaper.value.name)
        putString("custom_wallpaper_uri", _customWallpaperUri.value)
        putStringSet("locked_chats", _lockedChatIds.value)
        putStringSet("blocked_contacts", _blockedContactIds.value)
        putString("server_base_url", _serverBaseUrl.value)
        putBoolean("privacy_nearby_discovery", _privacyNearbyDiscovery.value)
        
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
      Log.w("DemoDataRepository", "Failed to persist preferences: ${e.message}")
    }
  }

  private val _appTheme = MutableStateFlow(AppThemeMode.SYSTEM)
  private val _chatWallpaper = MutableStateFlow(ChatWallpaperType.PLAIN)
  private val _customWallpaperUri = MutableStateFlow("")
  private val _lockedChatIds = MutableStateFlow(setOf<String>())

  /**
   * Replaces the SIM slots, chats, statuses, messages, communities, channels and posts wholesale
   * with fixed seed data, and does not schedule a persist.
   */
  private fun loadInitialData() {
    val simSlots = listOf(
      SimCardSlot(
        id = 0,
        displayName = "Primary SIM (Slot 1)",
        "",
        maskedPhoneNumberLabel = "...SIM1",
        countryCode = "+91",
        flagEmoji = "🇮🇳",
        countryName = "India",
        false,
        true
      ),
      SimCardSlot(
        id = 1,
        displayName = "Secondary SIM (Slot 2)",
        "",
        maskedPhoneNumberLabel = "...SIM2",
        countryCode = "+91",
        flagEmoji = "🇮🇳",
        countryName = "India",
        false,
        true
      )
    )
    _simSlots.value = simSlots

    // One timestamp is shared, so the welcome chat's lastMessageSentAt and updatedAt equal the
    // first message's createdAt. Messages without createdAt get the model's default.
    val now = System.currentTimeMillis()

    // 1. Welcome Chat
    _chats.value = listOf(
      ChatSummary(
        id = "official-gappora",
        contactName = "Gappora Official",
        isVerified = true,
        lastMessagePreview = "🛡️ Welcome to Gappora! Your communication is fortified by Hardware StrongBox Keystore & Zero-Knowledge MLS RFC 9420.",
        lastMessageTimestampLabel = "Just now",
        lastMessageSentAt = now,
        lastMessageSenderMe = true,
        lastMessageDeliveryState = DeliveryState.READ,
        unreadCount = 1,
        updatedAt = now
      )
    )

    // 2. Official Gappora Status Story
    _statuses.value = listOf(
      UserStatusStory(
        id = "stat-official",
        authorId = "gappora-official",
        authorName = "gappora-official",
        authorDisplayName = "Gappora Official 🛡️",
        mediaType = "text",
        textStatusContent = "📢 Welcome to Gappora! Real-time sovereign private messaging is active. Tap '+' to post your status. 🚀",
        backgroundHexColor = "#0B2464",
        timestampLabel = "Just now",
        expiryLabel = "in 24 hours",
        viewCount = 1,
        verified = false
      )
    )

    // 3. Official chat messages
    _messages.value = mapOf(
      "official-gappora" to listOf(
        ChatMessage(
          id = "msg-off-1",
          chatId = "official-gappora",
          authorId = "gappora-system",
          authorName = "Gappora Official",
          isFromMe = false,
          text = "Welcome to Gappora! Your communication is secured by hardware-bound End-to-End Encryption. Neither Gappora nor external entities can inspect your messages.",
          timestampLabel = "Just now",
          createdAt = now,
          deliveryState = DeliveryState.READ
        )
      ),
      "hub-announcements" to listOf(
        ChatMessage(
          id = "msg-hub-ann-1",
          chatId = "hub-announcements",
          authorId = "gappora-community-admin",
          authorName = "Community Admin",
          isFromMe = false,
          text = "📢 Welcome to the Gappora Sovereign Hub! Only community admins can broadcast here. Check sub-groups for interactive discussions.",
          timestampLabel = "10:00 AM",
          deliveryState = DeliveryState.READ
        )
      ),
      "hub-group-mls" to listOf(
        ChatMessage(
          id = "msg-hub-mls-1",
          chatId = "hub-group-mls",
          authorId = "mls-researcher",
          authorName = "Crypto Engg 🔐",
          isFromMe = false,
          text = "RFC 9420 MLS ratchets have zero leakage even under forward secrecy compromise. TreeKEM test vectors validated.",
          timestampLabel = "Yesterday",
          deliveryState = DeliveryState.READ
        )
      ),
      "hub-group-builders" to listOf(
        ChatMessage(
          id = "msg-hub-bld-1",
          chatId = "hub-group-builders",
          authorId = "bharat-dev",
          authorName = "Vikram Aditya 🇮🇳",
          isFromMe = false,
          text = "India's indigenous communication stack is ready for testing across all states! Jai Hind 🇮🇳",
          timestampLabel = "2 days ago",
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
        avatarEmoji = "🇮🇳",
        announcementChatId = "hub-announcements",
        groupChatIds = listOf("hub-group-mls", "hub-group-builders"),
        memberCount = 148,
        createdLabel = "Created today",
        isVerified = true
      )
    )

    // 5. Channels
    _channels.value = listOf(
      Channel(
        id = "ch-gappora-official",
        name = "Gappora Official Updates 📢",
        description = "Official security notices, release notes, and protocol advisories directly from Gappora core engineering.",
        username = "@gappora_official",
        isVerified = true,
        followerCount = 14200,
        isFollowingByMe = true,
        areReactionsEnabled = false,
        latestPostPreview = "🚀 Gappora v2.0 brings Hardware StrongBox HSM, MLS RFC 9420, Communities and Channels!",
        latestPostTimestampLabel = "10:30 AM",
        unreadPostCount = 1
      ),
      Channel(
        id = "ch-digital-india",
        name = "Digital India & Tech 🇮🇳",
        description = "Updates on national digital public infrastructure, privacy laws, and indigenous software breakthroughs.",
        username = "@digital_india",
        isVerified = true,
        followerCount = 38900,
        isFollowingByMe = true,
        areReactionsEnabled = false,
        latestPostPreview = "🇮🇳 India advances data localization and sovereign communication security.",
        latestPostTimestampLabel = "Yesterday",
        unreadPostCount = 0
      ),
      Channel(
        id = "ch-cyber-privacy",
        name = "Cyber Security & Privacy 🛡️",
        description = "Daily advisories on zero-trust architectures, end-to-end encryption, and smartphone hardening.",
        username = "@cyber_privacy",
        isVerified = true,
        followerCount = 22400,
        isFollowingByMe = false,
        areReactionsEnabled = false,
        latestPostPreview = "🔒 Pro tip: Ensure your SIM lock and biometrics are active for hardware-backed security.",
        latestPostTimestampLabel = "2 days ago",
        unreadPostCount = 0
      )
    )

    // 6. Posts
    _channelPosts.value = mapOf(
      "ch-gappora-official" to listOf(
        ChannelPost(
          id = "post-gappora-1",
          channelId = "ch-gappora-official",
          text = "🔒 Welcome to Gappora Channels! Gappora Channels deliver 1-to-many encrypted public broadcasts with privacy-preserving read receipts for all followers.",
          timestampLabel = "Yesterday 4:15 PM",
          viewCount = 12800,
          reactions = mapOf("👍" to 342, "❤️" to 580, "🔥" to 210, "🎉" to 420),
          isFromAdmin = true
        ),
        ChannelPost(
          id = "post-gappora-2",
          channelId = "ch-gappora-official",
          text = "🚀 Gappora v2.0 is live! Featuring Hardware StrongBox HSM Key protection, Zero-Knowledge MLS RFC 9420 group ratchet, Sovereign Communities, and Public Channels! Thank you for standing for sovereign privacy. 🇮🇳",
          timestampLabel = "10:30 AM",
          viewCount = 14200,
          reactions = mapOf("👍" to 820, "❤️" to 1250, "🔥" to 730, "👏" to 490, "🎉" to 670),
          isFromAdmin = true
        )
      ),
      "ch-digital-india" to listOf(
        ChannelPost(
          id = "post-di-1",
          channelId = "ch-digital-india",
          text = "🇮🇳 India advances data localization and sovereign communication security. Native encryption safeguards digital independence for over 1.4 billion citizens.",
          timestampLabel = "Yesterday 2:00 PM",
          viewCount = 24500,
          reactions = mapOf("👍" to 1420, "❤️" to 2100, "🔥" to 890, "👏" to 630),
          isFromAdmin = true
        )
      ),
      "ch-cyber-privacy" to listOf(
        ChannelPost(
          id = "post-cp-1",
          channelId = "ch-cyber-privacy",
          text = "🔒 Pro tip: Ensure your SIM lock and biometrics are active for hardware-backed security. Android StrongBox keystores protect cryptographic roots from extraction even on rooted devices.",
          timestampLabel = "2 days ago",
          viewCount = 18900,
          reactions = mapOf("👍" to 950, "❤️" to 620, "🔥" to 410),
          isFromAdmin = true
        )
      )
    )
  }
}
