/*
 * Exercises the chat list's overflow menu and the pending-invitation card through MainActivity
 * under Robolectric, with a StandInHarness this class creates itself rather than inheriting
 * ChatWithRavi. Each test signs Asha in on the app and Ravi in on the harness, then drives a
 * dialog. It checks the outcome from the other side: Ravi's invitations read over REST, events
 * received by a Peer on Ravi's token, or the server's spaces. Set-up clears every chat from the
 * process-wide repository. Tear-down closes the activity and harness and runs whatever is still
 * queued on the main looper.
 */
package chat.nco.app.ui.chats

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import chat.nco.app.MainActivity
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.chats.ChatsSupport.waitForText
import chat.nco.app.ui.start.StartSupport
import chat.nco.app.ui.status.StatusSupport
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** New chats and groups from the chats menu and the invitation card, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ChatsMenuTest {
    /**
     * An empty rule launches no activity, so each test launches MainActivity itself after
     * preparing the server and the repository.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var h: StandInHarness
    private lateinit var ravi: StandInHarness.Account
    /**
     * Stays null until a test launches the activity; tearDown closes it only when set.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val myPhone = "+91 98765 43210"
    // This test's Ravi has a name of his own.
    private val raviName = "Ravi ${System.nanoTime() % 100_000}"

    @Before
    fun setUp() {
        h = StandInHarness()
        StartSupport.grantAllPermissions()
        StartSupport.signIn(h, "Asha", myPhone)
        // Chats of earlier tests stay in the repository, and a new chat to a known number reuses its chat.
        DemoDataRepository.deleteChats(DemoDataRepository.chats.value.map { it.id }.toSet())
        // Ravi is signed in only after the chats are cleared. His number is the one the
        // direct-chat dialog types.
        ravi = h.signIn(raviName, "+91 91234 56789")
    }

    @After
    fun tearDown() {
        scenario?.close()
        h.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Launches the activity as well as opening the chat list's "More options" menu, so a test that
     * calls this must not launch again.
     */
    private fun openMenuItem(item: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Lists pending invitations for [account], read with that account's token. Each element is
     * cast to JsonObject, and the cast throws on any other JSON kind.
     */
    private fun invitationsFor(account: StandInHarness.Account) =
        h.call("GET", "/api/invitations", account.token).second.getAsJsonArray("invitations").map { it as JsonObject }

    @Test
    fun aDirectChatByNumberOpensAndInvitesTheOtherUser() {
        openMenuItem("Direct Chat")
        // hasSetTextAction keeps the match to the editable field whose label reads "Display Name
        // *", not a plain text node with the same words.
        compose.onNode(hasSetTextAction() and hasText("Display Name *")).performTextInput(raviName)
        // The number is typed without "+91". The invitation check below shows it still reaches
        // Ravi's account, registered as "+91 91234 56789".
        compose.onNode(hasSetTextAction() and hasText("Phone Number *")).performTextInput("91234 56789")
        compose.onNodeWithText("Start Chatting (चैट करें)").performClick()
        compose.waitForText("Invitation bhej diya gaya ⏳")
        // Exactly one invitation, sent by Asha, must be pending for Ravi; a second one would fail
        // the list comparison.
        assertEquals(listOf("Asha"), invitationsFor(ravi).map { it["sender_username"].asString })
    }

    /** Ravi invites Asha, and the chat list shows his invitation card. */
    private fun openRavisInvitation() {
        // Ravi asks the server for a direct chat with Asha's number and require_invitation set to
        // true, which gives Asha a pending invitation.
        h.call("POST", "/api/conversations/direct", ravi.token, """{"phone_number":"$myPhone","require_invitation":true}""")
        // Invitations are refreshed and polled in the repository before launch, so the card is
        // there when the chat list first composes; the test waits for its Accept button.
        DemoDataRepository.refreshInvitations()
        await("invitation listed") { DemoDataRepository.pendingInvitations.value.any { it.inviterUsername == raviName } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Accept")
    }

    @Test
    fun anInvitationAcceptedFromTheListOpensTheChat() {
        openRavisInvitation()
        compose.onNodeWithText("Accept").performClick()
        // The chat counts as open once any editable field, the composer, exists.
        compose.waitUntil(8_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Asha's own invitations on the server, read with the app's access token, must drop to
        // none once the accept has gone through.
        await("invitation answered on the server") {
            h.call("GET", "/api/invitations", GapporaLiveClient.accessToken).second.getAsJsonArray("invitations").size() == 0
        }
    }

    @Test
    fun anInvitationWhoseAcceptFailsStaysListed() {
        openRavisInvitation()
        h.server.shutdown() // no server answers the accept
        compose.onNodeWithText("Accept").performClick()
        // Polls OkHttp's dispatcher until no running call has a path ending in /respond. This
        // means the accept against the stopped server has finished, and only then are the
        // repository and card checked.
        await("accept answered") { GapporaLiveClient.okHttpClient.dispatcher.runningCalls().none { it.request().url.encodedPath.endsWith("/respond") } }
        // The failed accept must leave the invitation both in the repository and on screen.
        assertTrue(DemoDataRepository.pendingInvitations.value.any { it.inviterUsername == raviName })
        compose.onNodeWithText("Accept").assertExists()
    }

    @Test
    fun aNewGroupFromTheMenuReachesItsMember() {
        // A direct chat with Ravi gives the group dialog a row to pick him by. The Peer listens on
        // Ravi's token for the result.
        StatusSupport.directChat(h, ravi, myPhone)
        val peer = h.Peer(ravi.token)
        openMenuItem("New Group")
        compose.onNode(hasSetTextAction() and hasText("Group name")).performTextInput("Cricket")
        // The chat list behind the dialog holds the same title: the dialog's row comes last.
        compose.onAllNodesWithText(DemoDataRepository.chats.value.first { it.peerUserId == ravi.userId }.title).onLast().performClick()
        compose.onNodeWithText("Create").performClick()
        // Reads Ravi's next group_created event; its data carries the group title and his role as
        // a plain member.
        val event = peer.next("group_created")["data"].asJsonObject
        assertEquals("Cricket", event["title"].asString)
        assertEquals("member", event["role"].asString)
        // The peer is a local of this test, and tearDown does not close it, so it is closed here.
        peer.close()
    }

    @Test
    fun aNewBroadcastListFromTheMenuReachesItsRecipient() {
        StatusSupport.directChat(h, ravi, myPhone)
        val peer = h.Peer(ravi.token)
        openMenuItem("New Broadcast")
        compose.onNode(hasSetTextAction() and hasText("Broadcast List Name")).performTextInput("Diwali")
        // Picked the same way as in the group test: the last node with the chat's title is the
        // dialog's row.
        compose.onAllNodesWithText(DemoDataRepository.chats.value.first { it.peerUserId == ravi.userId }.title).onLast().performClick()
        compose.onNodeWithText("Broadcast").performClick()
        // A broadcast list also reaches the recipient as group_created, told apart by its type
        // "broadcast".
        val event = peer.next("group_created")["data"].asJsonObject
        assertEquals("Diwali", event["title"].asString)
        assertEquals("broadcast", event["type"].asString)
        peer.close()
    }

    @Test
    fun aNewCommunityFromTheMenuIsCreatedOnTheServerWithItsAnnouncements() {
        openMenuItem("New Community")
        compose.onNode(hasSetTextAction() and hasText("Community name")).performTextInput("Mohalla")
        compose.onNodeWithText("Create").performClick()
        // The community's announcements group shows as the community name followed by " 📢
        // Announcements".
        compose.waitForText("Mohalla 📢 Announcements")
        // The server's spaces, read with the app's token, must come to include one titled Mohalla;
        // each element is cast to JsonObject.
        await("community on the server") {
            h.call("GET", "/api/spaces", GapporaLiveClient.accessToken).second.getAsJsonArray("spaces")
                .any { (it as JsonObject)["title"].asString == "Mohalla" }
        }
    }
}
