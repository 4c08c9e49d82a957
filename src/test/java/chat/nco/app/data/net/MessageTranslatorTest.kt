package chat.nco.app.data.net

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageTranslatorTest {
    /** The (text, source language) translateIfNeeded hands back, once its tasks have run. */
    private fun translate(text: String, target: String): Pair<String?, String?>? {
        var result: Pair<String?, String?>? = null
        MessageTranslator.translateIfNeeded(text, target) { translated, source -> result = translated to source }
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun romanizedTextComesBackInNativeScriptAlsoWhenTheModelDownloadFails() {
        assertEquals("क्या haal है, भाई?" to "hi", translate("Kya haal hai, bhai?", "hi"))
        // Into English a model is needed; its download fails here, so the native-script text stands.
        assertEquals("क्या haal है, भाई?" to "hi", translate("Kya haal hai, bhai?", "en"))
    }

    @Test
    fun unidentifiedOrUntranslatableTextIsLeftAsIs() {
        assertEquals(null to null, translate("see you at the station tomorrow", "hi"))
        assertEquals(null to null, translate("क्या हाल है", "hi"))
        assertEquals(null to null, translate("क्या हाल है", "en"))
    }
}
