/*
 * Tests the chat composer's GIF drawer, voice notes and location sharing in a chat opened by the
 * inherited openChatWithRavi, checking both the screen and the wire message the peer receives. The
 * Microphone shadow, registered in Config, writes bytes into the recorder's output file, so a
 * recording file exists to be deleted on cancel or sent and played. The location test grants the
 * location permission itself and feeds a GPS reading through Robolectric's LocationManager shadow.
 */
package chat.nco.app.ui.chats

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.net.WireMessage
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.chats.ChatsSupport.nextMessage
import chat.nco.app.ui.chats.ChatsSupport.waitForDescription
import chat.nco.app.ui.chats.ChatsSupport.waitForText
import chat.nco.app.ui.start.StartSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import org.robolectric.shadows.util.DataSource

/** The composer's GIF drawer, voice notes and location, with Ravi played over the live protocol. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ChatComposerTest.Microphone::class])
class ChatComposerTest : ChatWithRavi() {
    /**
     * Every test starts in the open chat; compose, peer and convId come from the base class.
     */
    @Before
    fun setUp() = openChatWithRavi()

    /**
     * Only this chat's messages, or an empty list before any exist.
     */
    private fun messages() = DemoDataRepository.messages.value[convId].orEmpty()

    @Test
    fun aGifFromTheDrawerReachesTheOtherUser() {
        compose.onNodeWithContentDescription("Emoji Picker").performClick()
        compose.onNodeWithText("🎬 GIF").performClick()
        compose.onNodeWithText("GIF · Sixer!").performClick()
        // The drawer closes and the bubble shows the GIF.
        compose.onAllNodesWithText("🎬 GIF").assertCountEquals(0)
        compose.waitForText("GIF · Sixer!")
        // The pair holds the message id and the wire message; only the wire message is checked
        // here.
        val gif = peer.nextMessage().second
        assertEquals(WireMessage.KIND_GIF, gif.kind)
        assertEquals("Sixer!", gif.text)
        assertEquals("🏏", gif.stickerEmoji)
    }

    /** The microphone: start() records a few bytes into the output file (Robolectric's recorder writes none). */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * Robolectric injects the MediaRecorder this shadow belongs to, so its private output file
         * can be read.
         */
        @RealObject private lateinit var recorder: MediaRecorder

        @Implementation
        override fun start() {
            super.start()
            // The private mFile field is filled with 64 bytes of value 7. The file is kept so the
            // test can check that cancel deletes it, and can register playback info for the sent
            // one.
            lastFile = ReflectionHelpers.getField<File>(recorder, "mFile").apply { writeBytes(ByteArray(64) { 7 }) }
        }

        /**
         * Each start overwrites this, so it always holds the latest recording.
         */
        companion object { var lastFile: File? = null }
    }

    @Test
    fun aCancelledVoiceNoteIsDiscardedAndASentOneReachesTheOtherUserAndPlays() {
        compose.onNodeWithContentDescription("Record Voice Note").performClick()
        compose.waitForText("Recording 0:", substring = true)
        // This is captured before cancelling, because the assertion below needs this exact file
        // gone.
        val cancelled = Microphone.lastFile!!
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithContentDescription("Record Voice Note").assertExists()
        assertFalse(cancelled.exists())
        // A cancelled recording leaves no voice-note message in the chat.
        assertTrue(messages().none { it.messageType == MessageType.VOICE_NOTE })

        compose.onNodeWithContentDescription("Record Voice Note").performClick()
        compose.waitForText("Recording 0:", substring = true)
        compose.onNodeWithContentDescription("Stop & Send Voice Note").performClick()
        val voice = peer.nextMessage().second
        assertEquals(WireMessage.KIND_VOICE, voice.kind)
        // The voice note carries its audio bytes in data.
        assertTrue(!voice.data.isNullOrEmpty())

        // Robolectric's MediaPlayer plays a path only once media info is registered for it: here
        // 2000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Microphone.lastFile!!.absolutePath), ShadowMediaPlayer.MediaInfo(2_000, 0))
        compose.onNodeWithContentDescription("Play voice note").performClick()
        compose.waitForDescription("Pause voice note")
    }

    @Test
    fun theCurrentAndALiveLocationReachTheOtherUserAndLiveSharingStops() {
        // Only this test reads location, so the permission is granted here rather than for the
        // class.
        shadowOf(StartSupport.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = StartSupport.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // time and elapsedRealtimeNanos are set to now, so the reading carries current
            // timestamps.
            latitude = 28.6139; longitude = 77.209; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

        compose.onNodeWithContentDescription("Attachment Drawer").performClick()
        compose.onNodeWithText("Location").performClick()
        compose.onNodeWithText("📍 Send current location").performClick()
        // The fix comes on the location thread and the send runs on the main looper.
        compose.waitForText("28.61390, 77.20900")
        val here = peer.nextMessage().second
        assertEquals(WireMessage.KIND_LOCATION, here.kind)
        // The latitude is compared within 1e-6 because it passes through a double on the wire.
        assertEquals(28.6139, here.lat!!, 1e-6)

        compose.onNodeWithContentDescription("Attachment Drawer").performClick()
        compose.onNodeWithText("Location").performClick()
        compose.onNodeWithText("🛰️ Share live location for 15 minutes").performClick()
        compose.waitForText("Stop sharing")
        // Live sharing first sends a live-location message, then shows the Stop sharing control.
        assertEquals(WireMessage.KIND_LIVE_LOCATION, peer.nextMessage().second.kind)
        compose.onNodeWithText("Stop sharing").performClick()
        compose.onAllNodesWithText("Stop sharing").assertCountEquals(0)
        // Stopping must also remove the repository's live-location job, not just the button.
        assertTrue(DemoDataRepository.liveLocationJobs.isEmpty())
    }
}
