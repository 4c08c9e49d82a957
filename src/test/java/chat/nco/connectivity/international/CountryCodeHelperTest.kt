package chat.nco.connectivity.international

import org.junit.Assert.assertEquals
import org.junit.Test

class CountryCodeHelperTest {
    @Test
    fun aLocalMobileNumberTakesTheDefaultCountryCodeAndAnInternationalOneKeepsItsOwn() {
        // A ten-digit Indian mobile that begins like a country code (India's own 91).
        assertEquals("+919123456789", CountryCodeHelper.normalizeToE164("91234 56789"))
        assertEquals("+447911123456", CountryCodeHelper.normalizeToE164("44 7911 123456"))
    }
}
