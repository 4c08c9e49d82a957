package chat.nco.app.data.repository

import chat.nco.app.data.net.GapporaLiveClient

import kotlinx.coroutines.delay

// Polls the server every 6 seconds while a session token is present.
internal suspend fun backgroundSyncLoop() {
    while (true) {
        // The wait comes first, so the first sync runs 6 seconds after start.
        delay(6_000L)
        // The token is checked on every pass, so syncing stops and resumes with sign-out and
        // sign-in.
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            DemoDataRepository.refreshInvitations()
            DemoDataRepository.fetchServerConversations()
            DemoDataRepository.fetchServerCommunities()
            DemoDataRepository.retryPendingMessages()
        }
    }
}
