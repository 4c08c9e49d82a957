/*
 * Holds a fixed table of countries with dial codes and national number lengths. It uses the table
 * to guess the device's country and to turn typed phone numbers into E.164 form. Lookups go
 * through two views built from the table: one keyed by upper-cased ISO code and one ordered by
 * dial-code length. detectDeviceCountry and normalizeToE164 both fall back to India when nothing
 * else matches.
 */
package chat.nco.connectivity.international

import android.content.Context
import android.telephony.TelephonyManager
import java.io.IOException
import java.util.Locale

object CountryCodeHelper {

    val COUNTRIES = listOf(
        CountryInfo("IN", "India", "+91", "🇮🇳", 10, 10),
        CountryInfo("US", "United States", "+1", "🇺🇸", 10, 10),
        CountryInfo("GB", "United Kingdom", "+44", "🇬🇧", 10, 10),
        CountryInfo("AE", "United Arab Emirates", "+971", "🇦🇪", 9, 9),
        CountryInfo("SA", "Saudi Arabia", "+966", "🇸🇦", 9, 9),
        CountryInfo("CA", "Canada", "+1", "🇨🇦", 10, 10),
        CountryInfo("AU", "Australia", "+61", "🇦🇺", 9, 9),
        CountryInfo("SG", "Singapore", "+65", "🇸🇬", 8, 8),
        CountryInfo("DE", "Germany", "+49", "🇩🇪", 10, 11),
        CountryInfo("FR", "France", "+33", "🇫🇷", 9, 9),
        CountryInfo("JP", "Japan", "+81", "🇯🇵", 10, 10),
        CountryInfo("BD", "Bangladesh", "+880", "🇧🇩", 10, 10),
        CountryInfo("NP", "Nepal", "+977", "🇳🇵", 10, 10),
        CountryInfo("LK", "Sri Lanka", "+94", "🇱🇰", 9, 9),
        CountryInfo("NG", "Nigeria", "+234", "🇳🇬", 10, 10),
        CountryInfo("BR", "Brazil", "+55", "🇧🇷", 10, 11),
        CountryInfo("ZA", "South Africa", "+27", "🇿🇦", 9, 9),
        CountryInfo("ID", "Indonesia", "+62", "🇮🇩", 9, 11),
        CountryInfo("MY", "Malaysia", "+60", "🇲🇾", 9, 10),
        CountryInfo("KW", "Kuwait", "+965", "🇰🇼", 8, 8),
        CountryInfo("QA", "Qatar", "+974", "🇶🇦", 8, 8),
        CountryInfo("OM", "Oman", "+968", "🇴🇲", 8, 8),
        CountryInfo("BH", "Bahrain", "+973", "🇧🇭", 8, 8),
        CountryInfo("NZ", "New Zealand", "+64", "🇳🇿", 8, 10),
        CountryInfo("RU", "Russia", "+7", "🇷🇺", 10, 10),
        CountryInfo("CN", "China", "+86", "🇨🇳", 11, 11)
    )

    /**
     * Keys are upper-cased, so ISO codes must be upper-cased before lookup, as the methods here
     * do.
     */
    private val countryByIso = COUNTRIES.associateBy { it.iso2.uppercase() }
    /**
     * The sort is stable, so countries sharing a dial code keep table order: a lookup of "+1"
     * finds United States before Canada.
     */
    private val countryByDial = COUNTRIES.sortedByDescending { it.dialCode.length }

    fun detectDeviceCountry(context: Context): CountryInfo {
        // 1. SIM country ISO
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simIso = tm?.simCountryIso?.trim()?.uppercase()
        if (!simIso.isNullOrEmpty()) {
            countryByIso[simIso]?.let { return it }
        }

        // 2. Network country ISO
        val networkIso = tm?.networkCountryIso?.trim()?.uppercase()
        if (!networkIso.isNullOrEmpty()) {
            countryByIso[networkIso]?.let { return it }
        }

        // 3. Locale country
        val localeIso = Locale.getDefault().country.uppercase()
        countryByIso[localeIso]?.let { return it }

        // 4. Default India
        return countryByIso["IN"]!!
    }

    fun getCountryByIso(iso2: String): CountryInfo? {
        return countryByIso[iso2.uppercase()]
    }

    fun getCountryByDialCode(dialCode: String): CountryInfo? {
        // A missing plus is added so "91" and "+91" both match; the comparison is exact, not a
        // prefix match.
        val clean = if (dialCode.startsWith("+")) dialCode else "+$dialCode"
        return countryByDial.find { it.dialCode == clean }
    }

    @Throws(IOException::class)
    fun normalizeToE164(rawInput: String, defaultCountryIso: String = "IN"): String {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) return ""

        // Only a leading plus counts; spaces, dashes and other non-digits are dropped by the digit
        // filter.
        val hasPlus = trimmed.startsWith("+")
        val digitsOnly = trimmed.filter { it.isDigit() }
        if (digitsOnly.isEmpty()) return ""

        // Input marked international is returned with just its digits kept, with no dial-code or
        // length check.
        if (hasPlus) {
            return "+$digitsOnly"
        }

        val defaultCountry = countryByIso[defaultCountryIso.uppercase()] ?: countryByIso["IN"]!!

        // Check if the digits start with any country dial code (from longest to shortest)
        for (country in countryByDial) {
            val codeDigits = country.dialCode.removePrefix("+")
            
            // If it starts with the code and the total length is more than code length + 6, and is
            // not a national number of the default country
            if (digitsOnly.startsWith(codeDigits) && digitsOnly.length > codeDigits.length + 6 &&
                digitsOnly.length !in defaultCountry.minDigits..defaultCountry.maxDigits) {
                return "+$digitsOnly"
            }
        }

        // Otherwise, treat digitsOnly as local mobile number, strip leading 0 if present
        val nationalNumber = if (digitsOnly.startsWith("0")) {
            digitsOnly.substring(1)
        } else {
            digitsOnly
        }

        return defaultCountry.dialCode + nationalNumber
    }

    fun isValidE164(e164Number: String): Boolean {
        if (!e164Number.startsWith("+")) return false
        val digits = e164Number.substring(1)
        if (!digits.all { it.isDigit() }) return false
        // Checks form only, not whether the dial code is known: "+" alone or "+91987" fail on
        // length.
        return digits.length in 8..15
    }
}
