package chat.nco.app.ui.status

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.start.StartSupport.app
import com.google.gson.JsonObject
import org.robolectric.Robolectric

/** The phone book the device holds (content://com.android.contacts/data), one row per number. */
class FakeContactsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("display_name", "data1")).apply { rows.forEach { (name, phone) -> addRow(arrayOf(name, phone)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        val rows = mutableListOf<Pair<String, String>>()
    }
}

/** Set-up the status tests share: contacts in the phone book, and direct chats on the server. */
object StatusSupport {
    /** Puts [people] (name, phone) in the phone book and lets the app index it. */
    fun saveContacts(vararg people: Pair<String, String>) {
        FakeContactsProvider.rows.clear()
        FakeContactsProvider.rows += people
        Robolectric.buildContentProvider(FakeContactsProvider::class.java).create("com.android.contacts")
        DemoDataRepository.loadPhoneContactsAndMatch(app)
        await("phone book indexed") { people.all { DemoDataRepository.localContactName(it.second).isNotBlank() } }
    }

    /** [peer] opens a direct chat with [myPhone] (they are contacts then); the app picks it up. Returns the chat id. */
    fun directChat(h: StandInHarness, peer: StandInHarness.Account, myPhone: String): String {
        h.call("POST", "/api/conversations/direct", peer.token, """{"phone_number":"$myPhone"}""")
        DemoDataRepository.fetchServerConversations()
        await("chat with ${peer.phone}") { DemoDataRepository.chats.value.any { it.peerUserId == peer.userId } }
        return DemoDataRepository.chats.value.first { it.peerUserId == peer.userId }.id
    }

    /** The statuses [account] can see from others, as captions (recent and viewed). */
    fun visibleCaptions(h: StandInHarness, account: StandInHarness.Account): List<String> {
        val body = h.call("GET", "/api/statuses", account.token).second
        return listOf("recent_updates", "viewed_updates").flatMap { key ->
            body.getAsJsonArray(key).flatMap { g -> (g as JsonObject).getAsJsonArray("statuses").map { (it as JsonObject)["caption"].asString } }
        }
    }
}
