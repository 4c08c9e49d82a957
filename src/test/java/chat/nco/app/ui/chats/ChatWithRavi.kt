package chat.nco.app.ui.chats

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import chat.nco.app.MainActivity
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness
import chat.nco.app.ui.chats.ChatsSupport.openChat
import chat.nco.app.ui.start.StartSupport
import chat.nco.app.ui.status.StatusSupport
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** The chat tests' set-up: Asha signed in on the stand-in, in a direct chat with Ravi, whom the test plays over the live protocol. */
abstract class ChatWithRavi {
    @get:Rule val compose = createEmptyComposeRule()
    protected lateinit var h: StandInHarness
    protected lateinit var ravi: StandInHarness.Account
    protected lateinit var peer: StandInHarness.Peer
    protected lateinit var convId: String
    protected var scenario: ActivityScenario<MainActivity>? = null
    protected val myPhone = "+91 98765 43210"

    @Before
    fun signInWithRavi() {
        h = StandInHarness()
        StartSupport.grantAllPermissions()
        StartSupport.signIn(h, "Asha", myPhone)
        // Chats of earlier tests stay in the repository: this test's Ravi has a name of his own.
        ravi = h.signIn("Ravi ${System.nanoTime() % 100_000}", "+91 91234 56789")
        peer = h.Peer(ravi.token)
        convId = StatusSupport.directChat(h, ravi, myPhone)
    }

    @After
    fun closeAll() {
        scenario?.close()
        peer.close()
        h.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun openChatWithRavi() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.openChat(DemoDataRepository.chats.value.first { it.id == convId }.title)
    }
}
