/*
 * Checks that WireMessage.encode and decode round-trip, and how decode treats text that is not an
 * envelope.
 */
package chat.nco.app.data.net

import org.junit.Assert.assertEquals
import org.junit.Test

class WireMessageTest {
    @Test
    fun aLiveLocationSurvivesEncodeAndDecode() {
        val sent = WireMessage(
            kind = WireMessage.KIND_LIVE_LOCATION, text = "On my way",
            lat = 28.6139, lng = 77.209, liveId = "live-1", liveUntil = 1_700_000_900_000L,
        )
        assertEquals(sent, WireMessage.decode(sent.encode()))
    }

    @Test
    fun textThatIsNoEnvelopeIsPlainText() {
        // Plain words, and JSON that has no kind, both come back as KIND_TEXT carrying the raw
        // text.
        for (raw in listOf("kal milte hain", "{\"note\": \"braces but no kind\"}")) {
            val decoded = WireMessage.decode(raw)
            assertEquals(WireMessage.KIND_TEXT, decoded.kind)
            assertEquals(raw, decoded.text)
        }
        // Text that starts like an envelope but fails to parse gets a placeholder instead of its
        // raw text.
        assertEquals("[Attachment could not be read]", WireMessage.decode("{\"v\":1,\"kind\": broken").text)
    }
}
