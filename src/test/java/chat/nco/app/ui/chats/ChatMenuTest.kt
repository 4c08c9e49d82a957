/*
 * Drives a direct chat through MainActivity under Robolectric, with the test itself playing Ravi.
 * In each case the peer sends wire messages into the conversation, and the test then works one of
 * three things: the chat's options menu, the translation affordances on bubbles, or the invite and
 * channel cards that links in his messages produce. ChatWithRavi's @Before runs before this
 * class's setUp. So the harness, Ravi's account, the peer and the conversation id already exist
 * when setUp trims the repository and opens the chat. Checks read the screen, the process-wide
 * DemoDataRepository, and for invites the server through the harness's REST calls.
 */
package chat.nco.app.ui.chats

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.WireMessage
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.chats.ChatsSupport.sendWire
import chat.nco.app.ui.chats.ChatsSupport.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The chat's menu, translation and invite bubbles, in a chat with Ravi played over the live protocol. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatMenuTest : ChatWithRavi() {
    /**
     * The repository is shared by the whole test process, so every chat except this conversation
     * is deleted before the activity launches. The current language is then applied again, with
     * the second argument true.
     */
    @Before
    fun setUp() {
        DemoDataRepository.deleteChats(DemoDataRepository.chats.value.map { it.id }.toSet() - convId)
        DemoDataRepository.updateLanguage(DemoDataRepository.myLanguage.value, true)
        openChatWithRavi()
    }

    /** Ravi's text arrives in the open chat. */
    private fun raviSays(id: String, text: String, shown: String = text) {
        // The id travels as the frame's idempotency key, so each call in a test passes a different
        // one (m-1, t-1, t-2, and so on).
        peer.sendWire(convId, id, WireMessage(text = text))
        // [shown] differs from [text] when the app rewrites incoming text, as in the Hinglish
        // case. Waiting also idles the main looper, where network replies land.
        compose.waitForText(shown)
    }

    /**
     * The chat screen's overflow is labelled "Options", unlike the chat list's "More options"; the
     * item is then found by its visible text.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun clearChatEmptiesItMuteSilencesItAndTheContactOpens() {
        raviSays("m-1", "see you tomorrow")
        menu("Clear Chat History")
        compose.onNodeWithText("Clear").performClick()
        // The screen is waited on first; the repository must then hold an empty list for the
        // conversation. A missing key gives null and fails assertEquals against emptyList.
        compose.waitUntil(8_000) { compose.onAllNodesWithText("see you tomorrow").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<Any>(), DemoDataRepository.messages.value[convId])

        // Muting is confirmed twice: by the toast text that Robolectric's ShadowToast records, and
        // by the chat's isMuted flag.
        menu("Mute Notifications")
        assertEquals("Notifications muted", ShadowToast.getTextOfLatestToast())
        assertTrue(DemoDataRepository.chats.value.first { it.id == convId }.isMuted)

        // Ravi's name carries a numeric suffix from ChatWithRavi, so the profile is recognised by
        // the Hindi part of its block label, matched as a substring.
        menu("View Contact")
        compose.waitForText("(ब्लॉक करें)", substring = true)
    }

    @Test
    fun incomingHinglishIsWrittenInDevanagariAndATextIsTranslatedAndShownAsOriginal() {
        // The expected text mixes scripts: some words are in Devanagari while "haal" stays in
        // Latin letters. The assertion therefore pins the exact rewritten form.
        raviSays("t-1", "Kya haal hai, bhai?", shown = "क्या haal है, भाई?")
        // Tapping the translation caption flips the bubble to the original text and changes the
        // caption to the one asserted next.
        compose.onNodeWithText("Translated from Hindi (Hinglish) - tap for original", substring = true).performClick()
        compose.waitForText("Kya haal hai, bhai?")
        compose.onNodeWithText("Original · tap for translation", substring = true).assertExists()

        // English stays as sent until the user asks for a translation.
        raviSays("t-2", "Good morning")
        // A tap on the English bubble opens its action menu, where the translate entry is chosen.
        compose.onNodeWithText("Good morning").performClick()
        compose.onNodeWithText("Translate (भाषा अनुवाद 🌐)").performClick()
        compose.waitForText("शुभ प्रभात (अनुवादित)")
        // The bubble's top: its middle holds the "tap for original" line.
        compose.onNodeWithText("शुभ प्रभात (अनुवादित)").performTouchInput { click(percentOffset(0.5f, 0.1f)) }
        // This choice drops the translation entirely, so the translated text must leave the
        // screen, not merely hide behind a caption.
        compose.onNodeWithText("Show original only").performClick()
        compose.waitForText("Good morning")
        compose.onAllNodesWithText("शुभ प्रभात (अनुवादित)").assertCountEquals(0)
    }

    @Test
    fun aGroupInviteLinkJoinsTheGroupAndOpensIt() {
        // Ravi creates the group over REST with no other members, so the app user can become a
        // member only through the link. The pair's second element is the parsed JSON body.
        val groupId = h.call("POST", "/api/conversations", ravi.token, """{"title":"Holi Party","member_user_ids":[]}""").second["id"].asString
        raviSays("i-1", "aa jao: https://linkwave.example/invite/group/$groupId")
        compose.waitForText("Group Invite 👥")
        compose.onNodeWithText("Join").performClick()
        compose.waitForText("Holi Party")
        // Membership is read from the server with Ravi's token and must contain the app's
        // signed-in user id.
        val members = h.call("GET", "/api/conversations/$groupId", ravi.token).second["conversation"].asJsonObject["members"].asJsonArray
        assertTrue(members.any { it.asJsonObject["user_id"].asString == GapporaLiveClient.currentUserId })
        // The repository is checked separately from the screen, by polling until it lists the
        // conversation as a group.
        await("group listed") { DemoDataRepository.chats.value.any { it.id == groupId && it.isGroup } }
    }

    @Test
    fun aCommunityInviteJoinsItsGroupWithAToast() {
        // The space already includes the app user, and Ravi creates a group inside it. The app
        // user is expected in that group's members only after JOIN is tapped.
        val space = h.call("POST", "/api/spaces", ravi.token, """{"title":"Mohalla","member_user_ids":["${GapporaLiveClient.currentUserId}"]}""").second["space"].asJsonObject["id"].asString
        val groupId = h.call("POST", "/api/spaces/$space/groups", ravi.token, """{"group_title":"Mohalla Sabzi"}""").second["conversation_id"].asString
        // The community is fetched and polled for before Ravi sends the link, so the app knows it
        // when the card composes.
        DemoDataRepository.fetchServerCommunities()
        await("community known") { DemoDataRepository.communities.value.any { it.id == space } }
        raviSays("k-1", "judo: https://linkwave.example/invite/community/$space")
        compose.waitForText("Community Invite 🏢")
        // This card's button reads upper-case JOIN, unlike the group card's Join, and
        // onNodeWithText matches case-sensitively by default.
        compose.onNodeWithText("JOIN").performClick()
        await("joined toast") { ShadowToast.getTextOfLatestToast() == "Joined the community" }
        val members = h.call("GET", "/api/conversations/$groupId", ravi.token).second["conversation"].asJsonObject["members"].asJsonArray
        assertTrue(members.any { it.asJsonObject["user_id"].asString == GapporaLiveClient.currentUserId })
    }

    @Test
    fun aChannelLinkOpensTheChannelWithItsPosts() {
        // A channel with one post is created on the server first. Its link uses another host than
        // the invite links and must still be recognised as a channel.
        val channelId = h.call("POST", "/api/channels", ravi.token, """{"name":"Cricket Live","handle":"cricketlive"}""").second["channel"].asJsonObject["id"].asString
        h.call("POST", "/api/channels/$channelId/posts", ravi.token, """{"content":"India 250/3 after 40 overs"}""")
        raviSays("c-1", "score yahan: https://parlo.example/c/$channelId")
        // Open must navigate to the channel and load its posts, shown by the single post's text.
        compose.onNodeWithText("Open").performClick()
        compose.waitForText("India 250/3 after 40 overs")
    }
}
