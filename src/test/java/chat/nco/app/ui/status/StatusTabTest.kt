/*
 * Drives MainActivity under Robolectric against a StandInHarness server and checks the status tab,
 * the status viewer, channels and communities end to end. setUp signs the device user in with
 * myPhone, signs in a second account `ravi` and has ravi open a direct chat, so each test starts
 * with one contact. Each test launches the activity through openTab, then acts through Compose
 * semantics and through direct server calls with h.call. It confirms results by polling the server
 * or DemoDataRepository with await or compose.waitUntil. Because the repository outlives each
 * test, tearDown restores the status privacy scope and the auto-advancing clock before closing the
 * activity and the harness.
 */
package chat.nco.app.ui.status

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import chat.nco.app.MainActivity
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.start.StartSupport
import chat.nco.app.ui.status.StatusSupport.visibleCaptions
import chat.nco.app.ui.chats.ChatsSupport.waitForText
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The status tab, the status viewer, channels and communities, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StatusTabTest {
    /**
     * The empty rule launches nothing, so no node can be found until openTab has started
     * MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var h: StandInHarness
    private lateinit var ravi: StandInHarness.Account
    /**
     * Stays null until openTab runs; tearDown closes the activity only if one was launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * The device user's number; directChat sends it to the server so ravi's chat is opened with
     * this user.
     */
    private val myPhone = "+91 98765 43210"

    @Before
    fun setUp() {
        // A fresh harness per test; every later step in setUp talks to it.
        h = StandInHarness()
        StartSupport.grantAllPermissions()
        StartSupport.signIn(h, "Asha", myPhone)
        ravi = h.signIn("Ravi", "+91 91234 56789")
        // Runs last because it needs both accounts signed in, and it returns only once the app's
        // chat list holds ravi's chat.
        StatusSupport.directChat(h, ravi, myPhone)
    }

    @After
    fun tearDown() {
        // A test that fails while holding the clock would otherwise leave the next test's clock
        // paused.
        compose.mainClock.autoAdvance = true
        // anExceptScopeHidesMyStatusFromTheExcludedContact switches the scope to contacts_except;
        // without this reset, later tests would post with that scope.
        DemoDataRepository.setStatusPrivacy("all_contacts")
        scenario?.close()
        h.close()
        // Runs main-looper work still queued after the activity and harness have closed.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call launches a new activity. The tab is matched as a selectable node so that other
     * text with the same words is not clicked.
     */
    private fun openTab(tab: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasText(tab) and isSelectable()).performClick()
    }

    /**
     * Expects the status tab to be open. It returns only once the caption is in myStatuses, i.e.
     * the app has recorded the post.
     */
    private fun postTextStatus(text: String) {
        compose.onNodeWithContentDescription("Text status").performClick()
        compose.onNodeWithText("What's on your mind?").performTextInput(text)
        compose.onNodeWithText("Post").performClick()
        await("status posted") { DemoDataRepository.myStatuses.value.any { it.caption == text } }
    }

    /** Taps a control the small test screen shows below the fold or under the status buttons. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Matches a status row by requiring both the name and an "expires in" label, so a chat or
     * contact entry named Ravi does not match.
     */
    private val raviRow = hasText("Ravi") and hasText("expires in", substring = true)
    /**
     * The tab's own Options button; each status row also has an Options button, and those sit
     * under an "expires in" label.
     */
    private val menuButton = hasContentDescription("Options") and !hasAnyAncestor(hasText("expires in", substring = true))

    /**
     * Uses tap because the channel card may lie below the fold of the small test screen.
     */
    private fun openChannelCard(name: String) = compose.onNodeWithText(name).tap()

    @Test
    fun aContactsTextStatusShowsInMyListAndOpeningItMarksItSeen() {
        StatusSupport.saveContacts("Ravi" to ravi.phone)
        openTab("Status")
        // Posted after the tab is open, so the row has to arrive while the tab is already showing.
        val id = h.call("POST", "/api/statuses", ravi.token, """{"content_type":"text","caption":"Monsoon trek on Sunday"}""").second["id"].asString
        compose.waitUntil(8_000) { compose.onAllNodes(raviRow).fetchSemanticsNodes().isNotEmpty() }

        // The viewer runs its story timer on the clock: hold it to look at the story.
        compose.mainClock.autoAdvance = false
        compose.onNode(raviRow).performClick()
        // One second lets the viewer open and draw without running its story timer to the end.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Monsoon trek on Sunday").assertExists()
        // Holding the story pauses it, and letting go stays on it.
        compose.onNodeWithText("Monsoon trek on Sunday").performTouchInput { longClick() }
        // After the long press, a further second must still leave the same story on screen.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Monsoon trek on Sunday").assertExists()
        // Opening the story reports a view. Only ravi, as owner, can read the viewer list, hence
        // ravi's token.
        await("Ravi's viewer list names Asha") {
            h.call("GET", "/api/statuses/$id/viewers", ravi.token).second.getAsJsonArray("viewers")
                .any { (it as JsonObject)["username"].asString == "Asha" }
        }
    }

    @Test
    fun myTextStatusReachesMyContactItsViewerListNamesTheViewerAndDeletingRemovesIt() {
        openTab("Status")
        postTextStatus("Back from Ladakh")
        // Ravi became a contact through the direct chat in setUp, so the new status must already
        // be in ravi's feed.
        assertTrue("Back from Ladakh" in visibleCaptions(h, ravi))
        val id = DemoDataRepository.myStatuses.value.first { it.caption == "Back from Ladakh" }.id
        // Ravi records a view on the server, so the viewer list opened below should count exactly
        // one.
        h.call("POST", "/api/statuses/$id/view", ravi.token, "{}")

        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("My status (मेरा स्टेटस)").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("views", substring = true).performClick()
        // The open list holds the story, so the clock may run again.
        compose.mainClock.autoAdvance = true
        compose.waitForText("Viewed by 1")
        compose.onNodeWithText("Ravi").assertExists()

        // The clock is held again so that the story stays in place while the list closes and the
        // options menu opens.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithContentDescription("Status options").performClick()
        compose.mainClock.autoAdvance = true
        // Delete is tapped twice: first the menu item, then a second control with the same text
        // that follows it.
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        // The server's feed and the app's own list must both lose the status.
        await("status deleted on the server") { "Back from Ladakh" !in visibleCaptions(h, ravi) }
        assertTrue(DemoDataRepository.myStatuses.value.none { it.id == id })
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the dialog's contact list gets room
    fun anExceptScopeHidesMyStatusFromTheExcludedContact() {
        // Names of this test only: the repository keeps chats of earlier tests in this JVM.
        val kiran = h.signIn("Kiran", "+91 90000 11111")
        val meera = h.signIn("Meera", "+91 99887 76655")
        StatusSupport.directChat(h, kiran, myPhone)
        // Both extra contacts get direct chats with the device user, so the contact list in the
        // privacy dialog can offer them.
        StatusSupport.directChat(h, meera, myPhone)
        openTab("Status")
        // A cancelled choice is dropped: the dialog opens again on the stored scope.
        compose.onNode(menuButton).performClick()
        compose.onNodeWithText("Privacy").performClick()
        compose.onNodeWithText("Only share with... (सिर्फ इनके साथ)").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNode(menuButton).performClick()
        compose.onNodeWithText("Privacy").performClick()
        // Done is pressed on the reopened dialog without changing anything, so the stored scope
        // must still be all_contacts.
        compose.onNodeWithText("Done").performClick()
        assertEquals("all_contacts", DemoDataRepository.statusPrivacy.value)

        compose.onNode(menuButton).performClick()
        compose.onNodeWithText("Privacy").performClick()
        compose.onNodeWithText("My contacts except... (इन्हें छोड़कर)").performClick()
        // Limited to nodes inside the dialog, because Kiran's name can also appear behind it on
        // the tab.
        compose.onNode(hasText("Kiran") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Done").performClick()
        assertEquals("contacts_except", DemoDataRepository.statusPrivacy.value)

        // Posted as the create dialog posts it: under Robolectric a dialog with a text field never idles at a custom size.
        DemoDataRepository.addStatusStory(caption = "Surprise party plans", bgHex = "#059669")
        // Waiting until Meera sees the post proves it reached the server, so the check on Kiran
        // that follows cannot pass only because of a delay.
        await("Meera sees it") { "Surprise party plans" in visibleCaptions(h, meera) }
        assertFalse("Surprise party plans" in visibleCaptions(h, kiran))
    }

    @Test
    fun mutingAContactHidesTheirStatusUntilUnmuted() {
        StatusSupport.saveContacts("Ravi" to ravi.phone)
        // Posted before the tab opens, so the tab's first feed already holds Ravi's status.
        h.call("POST", "/api/statuses", ravi.token, """{"content_type":"text","caption":"Chai time"}""")
        openTab("Status")
        compose.waitUntil(8_000) { compose.onAllNodes(raviRow).fetchSemanticsNodes().isNotEmpty() }
        // The feed the tab asks for on opening replaces the lists: it answers before the mute
        // (the live event may have shown Ravi's row first).
        val dispatcher = GapporaLiveClient.okHttpClient.dispatcher
        // Polls the app's OkHttp dispatcher until no request for /api/statuses is queued or
        // running, so no later feed response can overwrite the muted state.
        compose.waitUntil(8_000) { (dispatcher.queuedCalls() + dispatcher.runningCalls()).none { it.request().url.encodedPath == "/api/statuses" } }

        // Uses tap because the row's Options button may sit under the status buttons.
        compose.onNode(hasContentDescription("Options") and hasAnyAncestor(raviRow)).tap()
        compose.onNodeWithText("Mute").performClick()
        // Idling the main looper inside the wait lets queued main-thread work run while the row
        // disappears.
        compose.waitUntil(8_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(raviRow).fetchSemanticsNodes().isEmpty() }
        // muted_updates lists the device user's muted contacts; one entry means the mute was
        // stored.
        await("muted on the server") { myStatusFeed().getAsJsonArray("muted_updates").size() == 1 }

        compose.onNode(menuButton).performClick()
        // Show muted brings muted rows back, and Unmute is offered only through a muted row's
        // options.
        compose.onNodeWithText("Show muted").performClick()
        compose.waitUntil(8_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(raviRow).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Options") and hasAnyAncestor(raviRow)).tap()
        compose.waitForText("Unmute")
        compose.onNodeWithText("Unmute").performClick()
        await("unmuted on the server") { myStatusFeed().getAsJsonArray("muted_updates").size() == 0 }
    }

    /**
     * Reads the feed with the app's own access token, i.e. as the device user, unlike
     * visibleCaptions, which reads as a given account.
     */
    private fun myStatusFeed() = h.call("GET", "/api/statuses", GapporaLiveClient.accessToken).second

    @Test
    fun aChannelPostShowsForAFollower() {
        // Ravi owns the channel, so the device user can only follow it.
        val channel = h.call("POST", "/api/channels", ravi.token, """{"name":"Trek Club","handle":"trekclub"}""")
            .second.getAsJsonObject("channel")["id"].asString
        openTab("Status")
        compose.waitForText("Trek Club")
        compose.onNode(hasText("Follow") and hasAnyAncestor(hasText("Trek Club"))).tap()
        // Counts followers from ravi's channel list, and the test expects 2 once the device user's
        // follow is stored.
        await("followed on the server") { followers(channel) == 2 }

        // The post is made after the follow, so the card must show a post made while following.
        h.call("POST", "/api/channels/$channel/posts", ravi.token, """{"content":"Meet at 6am at the gate"}""")
        openChannelCard("Trek Club")
        compose.waitForText("Meet at 6am at the gate")
        // A follower reads and reacts; only the owner writes.
        compose.onNodeWithText("Only channel admins can post messages").assertExists()
        // A follower's reaction must reach the post, as ravi reads it.
        compose.onNodeWithText("👍").performClick()
        await("reaction on the server") {
            h.call("GET", "/api/channels/$channel/posts", ravi.token).second.getAsJsonArray("posts")
                .any { (it as JsonObject).getAsJsonObject("reactions").has("👍") }
        }
    }

    /**
     * first throws NoSuchElementException if the channel is not in ravi's list.
     */
    private fun followers(channelId: String) = h.call("GET", "/api/channels", ravi.token).second.getAsJsonArray("channels")
        .map { it as JsonObject }.first { it["id"].asString == channelId }["followers_count"].asInt

    @Test
    fun aChannelICreateCarriesMyPostToItsFollowers() {
        openTab("Status")
        compose.onNode(menuButton).performClick()
        compose.onNodeWithText("New channel").performClick()
        compose.onNodeWithText("Name").performTextInput("Asha Travels")
        compose.onNodeWithText("Handle").performTextInput("ashatravels")
        compose.onNodeWithText("Create").performClick()
        // Set inside the await lambda, so its last value is the id found by the final poll.
        var channel = ""
        await("channel on the server") {
            // orEmpty gives an empty id until a channel with that name appears, which keeps the
            // poll going.
            channel = h.call("GET", "/api/channels", ravi.token).second.getAsJsonArray("channels").map { it as JsonObject }
                .firstOrNull { it["name"].asString == "Asha Travels" }?.get("id")?.asString.orEmpty()
            // The app must also hold the channel, or its card could not be opened below.
            channel.isNotEmpty() && DemoDataRepository.channels.value.any { it.id == channel }
        }
        // Ravi follows through the server, so the post published below has a follower.
        h.call("POST", "/api/channels/$channel/follow", ravi.token, "{}")

        openChannelCard("Asha Travels")
        compose.onNodeWithText("Broadcast to Asha Travels...").performTextInput("Goa trip open for booking")
        compose.onNodeWithContentDescription("Publish").performClick()
        await("post on the server") {
            h.call("GET", "/api/channels/$channel/posts", ravi.token).second.getAsJsonArray("posts")
                .any { (it as JsonObject)["content"].asString == "Goa trip open for booking" }
        }
    }

    @Test
    fun aCommunityCreatedWithAGroupListsThatGroup() {
        // Communities live under the Group tab.
        openTab("Group")
        compose.onNodeWithText("New community").performClick()
        compose.onNodeWithText("Community name").performTextInput("Hill Walkers")
        compose.onNodeWithText("Create").performClick()
        // The community gets its server id once the server made it (and its general group).
        await("community on the server") { DemoDataRepository.communities.value.any { it.name == "Hill Walkers" && !it.id.startsWith("comm-") } }

        compose.onNodeWithText("Add group").tap()
        compose.onNodeWithText("Group name").performTextInput("Sunday Hikes")
        // After the community was created, Add places the new group in it.
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("Sunday Hikes")
        // The group must be both on screen and on the server.
        assertTrue("Sunday Hikes" in serverGroups("Hill Walkers"))

        compose.onNodeWithContentDescription("Remove Sunday Hikes").tap()
        await("group removed on the server") { "Sunday Hikes" !in serverGroups("Hill Walkers") }
    }

    /**
     * first throws if no space has that title. The default token reads the spaces as the device
     * user.
     */
    private fun serverGroups(community: String, token: String = GapporaLiveClient.accessToken) =
        h.call("GET", "/api/spaces", token).second.getAsJsonArray("spaces").map { it as JsonObject }
            .first { it["title"].asString == community }.getAsJsonArray("groups").map { (it as JsonObject)["title"].asString }

    @Test
    fun joiningAGroupOfMyCommunityMakesMeAMember() {
        // Ravi makes the community with the device user as a member, so the device user can see
        // its groups.
        val space = h.call("POST", "/api/spaces", ravi.token,
            """{"title":"Riders Club","kind":"community","member_user_ids":["${GapporaLiveClient.currentUserId}"]}""")
            .second.getAsJsonObject("space")["id"].asString
        // The new group's conversation id is what the membership check queries.
        val group = h.call("POST", "/api/spaces/$space/groups", ravi.token, """{"group_title":"Night Riders"}""").second["conversation_id"].asString
        openTab("Group")
        compose.waitForText("Night Riders")
        compose.onNodeWithText("Night Riders").tap()
        // The test treats a 200 for the device user's token as membership in the group.
        await("member of the group") { h.call("GET", "/api/conversations/$group", GapporaLiveClient.accessToken).first == 200 }
    }

    @Test
    fun aLocalCommunitySyncsToTheServer() {
        openTab("Group")
        // The list holds the create card and the header, then the communities in order.
        val index = DemoDataRepository.communities.value.indexOfFirst { it.id.startsWith("comm-") }
        val local = DemoDataRepository.communities.value[index].name
        // The scrolled list is the one that contains "New community" and has a vertical scroll
        // range, so no other scrollable node is picked.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("New community"))
            and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(index + 2)
        compose.onNodeWithText("Sync to server").tap()
        await("community on the server") {
            h.call("GET", "/api/spaces", GapporaLiveClient.accessToken).second.getAsJsonArray("spaces")
                .any { (it as JsonObject)["title"].asString == local }
        }
    }

    @Test
    fun aCommunityWithoutANameIsRefused() {
        openTab("Group")
        compose.onNodeWithText("New community").performClick()
        // Create is pressed while the name field is still empty.
        compose.onNodeWithText("Create").performClick()
        assertEquals("कृपया कम्युनिटी का नाम दर्ज करें", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The create dialog stays open after the refusal.
        compose.onNodeWithText("Community name").assertExists()
        // No community with a blank name may reach the repository.
        assertTrue(DemoDataRepository.communities.value.none { it.name.isBlank() })
    }
}
