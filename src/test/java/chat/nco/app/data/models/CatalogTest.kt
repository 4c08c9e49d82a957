/*
 * Pins the lookup and search rules of CountryCatalog and LanguageCatalog. Input is trimmed and
 * matched without regard to case. Misses return null, except in language resolution, which falls
 * back to English.
 */
package chat.nco.app.data.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class CatalogTest {
    @Test
    fun countryLookupByIsoAndDialCode() {
        assertEquals("India", CountryCatalog.findByIso(" in ")?.name)
        // "uk" is accepted as an alias, and the entry it finds carries the code GB.
        assertEquals("GB", CountryCatalog.findByIso("uk")?.isoCode)
        // Only two-letter codes are looked up, so a three-letter code gives null.
        assertNull(CountryCatalog.findByIso("IND"))
        assertEquals("IN", CountryCatalog.findByDialCode(" 91 ")?.isoCode)
        // A leading plus sign is ignored, so both forms find the same entry.
        assertEquals(CountryCatalog.findByDialCode("+91"), CountryCatalog.findByDialCode("91"))
        assertNull(CountryCatalog.findByDialCode(""))
    }

    @Test
    fun countrySearchMatchesNameIsoOrDialDigits() {
        val byName = CountryCatalog.filter("ind")
        assertTrue(byName.any { it.isoCode == "IN" } && byName.any { it.isoCode == "ID" })
        assertTrue(CountryCatalog.filter("+44").any { it.isoCode == "GB" })
        // A blank query returns the full list unchanged.
        assertEquals(CountryCatalog.allCountries, CountryCatalog.filter("  "))
    }

    @Test
    fun languageResolvesFromLocaleAndFallsBackToEnglish() {
        // Only the language part of the locale counts, so Canadian French gives fr.
        assertEquals("fr", LanguageCatalog.resolveDefaultLanguage(Locale.CANADA_FRENCH).code)
        assertEquals("en", LanguageCatalog.resolveDefaultLanguage(Locale("xx")).code)
        assertEquals("hi", LanguageCatalog.findByCode(" HI ")?.code)
        // The language filter matches more than codes that start with the query, so pt comes back
        // for "gu" as well.
        assertTrue(LanguageCatalog.filterLanguages("gu").map { it.code }.containsAll(listOf("gu", "pt")))
    }
}
