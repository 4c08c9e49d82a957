/*
 * Checks RomanizedRegistry.process. It detects Latin-script text in a known language and returns
 * that language's code and a native-script version, or null when it cannot.
 */
package chat.nco.app.data.translation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RomanizedRegistryTest {
    @Test
    fun hinglishIsDetectedAndWrittenInDevanagariKeepingUnknownWords() {
        val result = RomanizedRegistry.process("Kya haal hai, bhai?")!!
        assertEquals("hi", result.languageCode)
        // Only known words are converted; haal keeps its Latin spelling and the punctuation stays
        // in place.
        assertEquals("क्या haal है, भाई?", result.nativeText)
    }

    @Test
    fun tamilWordsPickTanglish() {
        val result = RomanizedRegistry.process("vanakkam nanba eppadi irukkinga")!!
        assertEquals("ta", result.languageCode)
    }

    @Test
    fun nativeScriptMixedScriptAndUnknownEnglishAreLeftAlone() {
        assertNull(RomanizedRegistry.process("क्या हाल है"))
        // Text that mixes scripts is not handled.
        assertNull(RomanizedRegistry.process("kya हाल hai"))
        assertNull(RomanizedRegistry.process("see you at the station tomorrow"))
        assertNull(RomanizedRegistry.process("   "))
    }

    @Test
    fun tieGoesToHinglishUnlessThePreferredLanguageIsBoosted() {
        // kya scores the same for hi and bho; hi wins the tie unless preferredCode names the
        // other.
        assertEquals("hi", RomanizedRegistry.process("kya")?.languageCode)
        assertEquals("bho", RomanizedRegistry.process("kya", preferredCode = "bho")?.languageCode)
    }
}
