/*
 * Holds a fixed list of country calling-code entries and offers four lookups over it: by ISO code,
 * by dial code, by free-text search, and by guessing the device's country. Every lookup scans
 * allCountries linearly, and the single-result lookups return the first match, so list order
 * decides which entry wins when a dial code is shared. detectDeviceCountry builds on findByIso: it
 * picks an ISO string from the SIM, the network or the locale, then resolves it with fallbacks to
 * "IN" and then to the first entry. The object holds no mutable state, so its calls need no
 * particular order.
 */
package chat.nco.app.data.models

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Static catalog of international country calling codes.
 *
 * Used for country lookup, search and device-country auto-detection.
 */
object CountryCatalog {

    /**
     * Several dial codes repeat here: "+1" for Canada and United States, "+44" for Guernsey, Isle
     * of Man, Jersey and United Kingdom, "+7" for Kazakhstan and Russia, "+590", "+262" and "+212"
     * for two or three territories each. Because findByDialCode takes the first hit, reordering
     * these entries changes its answers, for example "+1" currently gives Canada. Some entries
     * carry "+1" followed by three more digits, such as "+1684", instead of "+1".
     * detectDeviceCountry's last fallback calls first(), so the list must never be empty.
     */
    val allCountries: List<CountryPrefix> = listOf(
        CountryPrefix("AF", "Afghanistan", "+93", "🇦🇫"),
        CountryPrefix("AL", "Albania", "+355", "🇦🇱"),
        CountryPrefix("DZ", "Algeria", "+213", "🇩🇿"),
        CountryPrefix("AS", "American Samoa", "+1684", "🇦🇸"),
        CountryPrefix("AD", "Andorra", "+376", "🇦🇩"),
        CountryPrefix("AO", "Angola", "+244", "🇦🇴"),
        CountryPrefix("AI", "Anguilla", "+1264", "🇦🇮"),
        CountryPrefix("AG", "Antigua and Barbuda", "+1268", "🇦🇬"),
        CountryPrefix("AR", "Argentina", "+54", "🇦🇷"),
        CountryPrefix("AM", "Armenia", "+374", "🇦🇲"),
        CountryPrefix("AW", "Aruba", "+297", "🇦🇼"),
        CountryPrefix("AU", "Australia", "+61", "🇦🇺"),
        CountryPrefix("AT", "Austria", "+43", "🇦🇹"),
        CountryPrefix("AZ", "Azerbaijan", "+994", "🇦🇿"),
        CountryPrefix("BS", "Bahamas", "+1242", "🇧🇸"),
        CountryPrefix("BH", "Bahrain", "+973", "🇧🇭"),
        CountryPrefix("BD", "Bangladesh", "+880", "🇧🇩"),
        CountryPrefix("BB", "Barbados", "+1246", "🇧🇧"),
        CountryPrefix("BY", "Belarus", "+375", "🇧🇾"),
        CountryPrefix("BE", "Belgium", "+32", "🇧🇪"),
        CountryPrefix("BZ", "Belize", "+501", "🇧🇿"),
        CountryPrefix("BJ", "Benin", "+229", "🇧🇯"),
        CountryPrefix("BM", "Bermuda", "+1441", "🇧🇲"),
        CountryPrefix("BT", "Bhutan", "+975", "🇧🇹"),
        CountryPrefix("BO", "Bolivia", "+591", "🇧🇴"),
        CountryPrefix("BA", "Bosnia and Herzegovina", "+387", "🇧🇦"),
        CountryPrefix("BW", "Botswana", "+267", "🇧🇼"),
        CountryPrefix("BR", "Brazil", "+55", "🇧🇷"),
        CountryPrefix("IO", "British Indian Ocean Territory", "+246", "🇮🇴"),
        CountryPrefix("VG", "British Virgin Islands", "+1284", "🇻🇬"),
        CountryPrefix("BN", "Brunei", "+673", "🇧🇳"),
        CountryPrefix("BG", "Bulgaria", "+359", "🇧🇬"),
        CountryPrefix("BF", "Burkina Faso", "+226", "🇧🇫"),
        CountryPrefix("BI", "Burundi", "+257", "🇧🇮"),
        CountryPrefix("KH", "Cambodia", "+855", "🇰🇭"),
        CountryPrefix("CM", "Cameroon", "+237", "🇨🇲"),
        CountryPrefix("CA", "Canada", "+1", "🇨🇦"),
        CountryPrefix("CV", "Cape Verde", "+238", "🇨🇻"),
        CountryPrefix("KY", "Cayman Islands", "+1345", "🇰🇾"),
        CountryPrefix("CF", "Central African Republic", "+236", "🇨🇫"),
        CountryPrefix("TD", "Chad", "+235", "🇹🇩"),
        CountryPrefix("CL", "Chile", "+56", "🇨🇱"),
        CountryPrefix("CN", "China", "+86", "🇨🇳"),
        CountryPrefix("CO", "Colombia", "+57", "🇨🇴"),
        CountryPrefix("KM", "Comoros", "+269", "🇰🇲"),
        CountryPrefix("CG", "Congo", "+242", "🇨🇬"),
        CountryPrefix("CD", "Congo (DRC)", "+243", "🇨🇩"),
        CountryPrefix("CK", "Cook Islands", "+682", "🇨🇰"),
        CountryPrefix("CR", "Costa Rica", "+506", "🇨🇷"),
        CountryPrefix("CI", "Côte d'Ivoire", "+225", "🇨🇮"),
        CountryPrefix("HR", "Croatia", "+385", "🇭🇷"),
        CountryPrefix("CU", "Cuba", "+53", "🇨🇺"),
        CountryPrefix("CW", "Curaçao", "+599", "🇨🇼"),
        CountryPrefix("CY", "Cyprus", "+357", "🇨🇾"),
        CountryPrefix("CZ", "Czech Republic", "+420", "🇨🇿"),
        CountryPrefix("DK", "Denmark", "+45", "🇩🇰"),
        CountryPrefix("DJ", "Djibouti", "+253", "🇩🇯"),
        CountryPrefix("DM", "Dominica", "+1767", "🇩🇲"),
        CountryPrefix("DO", "Dominican Republic", "+1809", "🇩🇴"),
        CountryPrefix("EC", "Ecuador", "+593", "🇪🇨"),
        CountryPrefix("EG", "Egypt", "+20", "🇪🇬"),
        CountryPrefix("SV", "El Salvador", "+503", "🇸🇻"),
        CountryPrefix("GQ", "Equatorial Guinea", "+240", "🇬🇶"),
        CountryPrefix("ER", "Eritrea", "+291", "🇪🇷"),
        CountryPrefix("EE", "Estonia", "+372", "🇪🇪"),
        CountryPrefix("SZ", "Eswatini", "+268", "🇸🇿"),
        CountryPrefix("ET", "Ethiopia", "+251", "🇪🇹"),
        CountryPrefix("FK", "Falkland Islands", "+500", "🇫🇰"),
        CountryPrefix("FO", "Faroe Islands", "+298", "🇫🇴"),
        CountryPrefix("FJ", "Fiji", "+679", "🇫🇯"),
        CountryPrefix("FI", "Finland", "+358", "🇫🇮"),
        CountryPrefix("FR", "France", "+33", "🇫🇷"),
        CountryPrefix("GF", "French Guiana", "+594", "🇬🇫"),
        CountryPrefix("PF", "French Polynesia", "+689", "🇵🇫"),
        CountryPrefix("GA", "Gabon", "+241", "🇬🇦"),
        CountryPrefix("GM", "Gambia", "+220", "🇬🇲"),
        CountryPrefix("GE", "Georgia", "+995", "🇬🇪"),
        CountryPrefix("DE", "Germany", "+49", "🇩🇪"),
        CountryPrefix("GH", "Ghana", "+233", "🇬🇭"),
        CountryPrefix("GI", "Gibraltar", "+350", "🇬🇮"),
        CountryPrefix("GR", "Greece", "+30", "🇬🇷"),
        CountryPrefix("GL", "Greenland", "+299", "🇬🇱"),
        CountryPrefix("GD", "Grenada", "+1473", "🇬🇩"),
        CountryPrefix("GP", "Guadeloupe", "+590", "🇬🇵"),
        CountryPrefix("GU", "Guam", "+1671", "🇬🇺"),
        CountryPrefix("GT", "Guatemala", "+502", "🇬🇹"),
        CountryPrefix("GG", "Guernsey", "+44", "🇬🇬"),
        CountryPrefix("GN", "Guinea", "+224", "🇬🇳"),
        CountryPrefix("GW", "Guinea-Bissau", "+245", "🇬🇼"),
        CountryPrefix("GY", "Guyana", "+592", "🇬🇾"),
        CountryPrefix("HT", "Haiti", "+509", "🇭🇹"),
        CountryPrefix("HN", "Honduras", "+504", "🇭🇳"),
        CountryPrefix("HK", "Hong Kong", "+852", "🇭🇰"),
        CountryPrefix("HU", "Hungary", "+36", "🇭🇺"),
        CountryPrefix("IS", "Iceland", "+354", "🇮🇸"),
        CountryPrefix("IN", "India", "+91", "🇮🇳"),
        CountryPrefix("ID", "Indonesia", "+62", "🇮🇩"),
        CountryPrefix("IR", "Iran", "+98", "🇮🇷"),
        CountryPrefix("IQ", "Iraq", "+964", "🇮🇶"),
        CountryPrefix("IE", "Ireland", "+353", "🇮🇪"),
        CountryPrefix("IM", "Isle of Man", "+44", "🇮🇲"),
        CountryPrefix("IL", "Israel", "+972", "🇮🇱"),
        CountryPrefix("IT", "Italy", "+39", "🇮🇹"),
        CountryPrefix("JM", "Jamaica", "+1876", "🇯🇲"),
        CountryPrefix("JP", "Japan", "+81", "🇯🇵"),
        CountryPrefix("JE", "Jersey", "+44", "🇯🇪"),
        CountryPrefix("JO", "Jordan", "+962", "🇯🇴"),
        CountryPrefix("KZ", "Kazakhstan", "+7", "🇰🇿"),
        CountryPrefix("KE", "Kenya", "+254", "🇰🇪"),
        CountryPrefix("KI", "Kiribati", "+686", "🇰🇮"),
        CountryPrefix("KW", "Kuwait", "+965", "🇰🇼"),
        CountryPrefix("KG", "Kyrgyzstan", "+996", "🇰🇬"),
        CountryPrefix("LA", "Laos", "+856", "🇱🇦"),
        CountryPrefix("LV", "Latvia", "+371", "🇱🇻"),
        CountryPrefix("LB", "Lebanon", "+961", "🇱🇧"),
        CountryPrefix("LS", "Lesotho", "+266", "🇱🇸"),
        CountryPrefix("LR", "Liberia", "+231", "🇱🇷"),
        CountryPrefix("LY", "Libya", "+218", "🇱🇾"),
        CountryPrefix("LI", "Liechtenstein", "+423", "🇱🇮"),
        CountryPrefix("LT", "Lithuania", "+370", "🇱🇹"),
        CountryPrefix("LU", "Luxembourg", "+352", "🇱🇺"),
        CountryPrefix("MO", "Macau", "+853", "🇲🇴"),
        CountryPrefix("MG", "Madagascar", "+261", "🇲🇬"),
        CountryPrefix("MW", "Malawi", "+265", "🇲🇼"),
        CountryPrefix("MY", "Malaysia", "+60", "🇲🇾"),
        CountryPrefix("MV", "Maldives", "+960", "🇲🇻"),
        CountryPrefix("ML", "Mali", "+223", "🇲🇱"),
        CountryPrefix("MT", "Malta", "+356", "🇲🇹"),
        CountryPrefix("MH", "Marshall Islands", "+692", "🇲🇭"),
        CountryPrefix("MQ", "Martinique", "+596", "🇲🇶"),
        CountryPrefix("MR", "Mauritania", "+222", "🇲🇷"),
        CountryPrefix("MU", "Mauritius", "+230", "🇲🇺"),
        CountryPrefix("YT", "Mayotte", "+262", "🇾🇹"),
        CountryPrefix("MX", "Mexico", "+52", "🇲🇽"),
        CountryPrefix("FM", "Micronesia", "+691", "🇫🇲"),
        CountryPrefix("MD", "Moldova", "+373", "🇲🇩"),
        CountryPrefix("MC", "Monaco", "+377", "🇲🇨"),
        CountryPrefix("MN", "Mongolia", "+976", "🇲🇳"),
        CountryPrefix("ME", "Montenegro", "+382", "🇲🇪"),
        CountryPrefix("MS", "Montserrat", "+1664", "🇲🇸"),
        CountryPrefix("MA", "Morocco", "+212", "🇲🇦"),
        CountryPrefix("MZ", "Mozambique", "+258", "🇲🇿"),
        CountryPrefix("MM", "Myanmar", "+95", "🇲🇲"),
        CountryPrefix("NA", "Namibia", "+264", "🇳🇦"),
        CountryPrefix("NR", "Nauru", "+674", "🇳🇷"),
        CountryPrefix("NP", "Nepal", "+977", "🇳🇵"),
        CountryPrefix("NL", "Netherlands", "+31", "🇳🇱"),
        CountryPrefix("NC", "New Caledonia", "+687", "🇳🇨"),
        CountryPrefix("NZ", "New Zealand", "+64", "🇳🇿"),
        CountryPrefix("NI", "Nicaragua", "+505", "🇳🇮"),
        CountryPrefix("NE", "Niger", "+227", "🇳🇪"),
        CountryPrefix("NG", "Nigeria", "+234", "🇳🇬"),
        CountryPrefix("NU", "Niue", "+683", "🇳🇺"),
        CountryPrefix("NF", "Norfolk Island", "+672", "🇳🇫"),
        CountryPrefix("KP", "North Korea", "+850", "🇰🇵"),
        CountryPrefix("MK", "North Macedonia", "+389", "🇲🇰"),
        CountryPrefix("MP", "Northern Mariana Islands", "+1670", "🇲🇵"),
        CountryPrefix("NO", "Norway", "+47", "🇳🇴"),
        CountryPrefix("OM", "Oman", "+968", "🇴🇲"),
        CountryPrefix("PK", "Pakistan", "+92", "🇵🇰"),
        CountryPrefix("PW", "Palau", "+680", "🇵🇼"),
        CountryPrefix("PS", "Palestine", "+970", "🇵🇸"),
        CountryPrefix("PA", "Panama", "+507", "🇵🇦"),
        CountryPrefix("PG", "Papua New Guinea", "+675", "🇵🇬"),
        CountryPrefix("PY", "Paraguay", "+595", "🇵🇾"),
        CountryPrefix("PE", "Peru", "+51", "🇵🇪"),
        CountryPrefix("PH", "Philippines", "+63", "🇵🇭"),
        CountryPrefix("PL", "Poland", "+48", "🇵🇱"),
        CountryPrefix("PT", "Portugal", "+351", "🇵🇹"),
        CountryPrefix("PR", "Puerto Rico", "+1787", "🇵🇷"),
        CountryPrefix("QA", "Qatar", "+974", "🇶🇦"),
        CountryPrefix("RE", "Réunion", "+262", "🇷🇪"),
        CountryPrefix("RO", "Romania", "+40", "🇷🇴"),
        CountryPrefix("RU", "Russia", "+7", "🇷🇺"),
        CountryPrefix("RW", "Rwanda", "+250", "🇷🇼"),
        CountryPrefix("BL", "Saint Barthélemy", "+590", "🇧🇱"),
        CountryPrefix("SH", "Saint Helena", "+290", "🇸🇭"),
        CountryPrefix("KN", "Saint Kitts and Nevis", "+1869", "🇰🇳"),
        CountryPrefix("LC", "Saint Lucia", "+1758", "🇱🇨"),
        CountryPrefix("MF", "Saint Martin", "+590", "🇲🇫"),
        CountryPrefix("PM", "Saint Pierre and Miquelon", "+508", "🇵🇲"),
        CountryPrefix("VC", "Saint Vincent and the Grenadines", "+1784", "🇻🇨"),
        CountryPrefix("WS", "Samoa", "+685", "🇼🇸"),
        CountryPrefix("SM", "San Marino", "+378", "🇸🇲"),
        CountryPrefix("ST", "São Tomé and Príncipe", "+239", "🇸🇹"),
        CountryPrefix("SA", "Saudi Arabia", "+966", "🇸🇦"),
        CountryPrefix("SN", "Senegal", "+221", "🇸🇳"),
        CountryPrefix("RS", "Serbia", "+381", "🇷🇸"),
        CountryPrefix("SC", "Seychelles", "+248", "🇸🇨"),
        CountryPrefix("SL", "Sierra Leone", "+232", "🇸🇱"),
        CountryPrefix("SG", "Singapore", "+65", "🇸🇬"),
        CountryPrefix("SX", "Sint Maarten", "+1721", "🇸🇽"),
        CountryPrefix("SK", "Slovakia", "+421", "🇸🇰"),
        CountryPrefix("SI", "Slovenia", "+386", "🇸🇮"),
        CountryPrefix("SB", "Solomon Islands", "+677", "🇸🇧"),
        CountryPrefix("SO", "Somalia", "+252", "🇸🇴"),
        CountryPrefix("ZA", "South Africa", "+27", "🇿🇦"),
        CountryPrefix("KR", "South Korea", "+82", "🇰🇷"),
        CountryPrefix("SS", "South Sudan", "+211", "🇸🇸"),
        CountryPrefix("ES", "Spain", "+34", "🇪🇸"),
        CountryPrefix("LK", "Sri Lanka", "+94", "🇱🇰"),
        CountryPrefix("SD", "Sudan", "+249", "🇸🇩"),
        CountryPrefix("SR", "Suriname", "+597", "🇸🇷"),
        CountryPrefix("SE", "Sweden", "+46", "🇸🇪"),
        CountryPrefix("CH", "Switzerland", "+41", "🇨🇭"),
        CountryPrefix("SY", "Syria", "+963", "🇸🇾"),
        CountryPrefix("TW", "Taiwan", "+886", "🇹🇼"),
        CountryPrefix("TJ", "Tajikistan", "+992", "🇹🇯"),
        CountryPrefix("TZ", "Tanzania", "+255", "🇹🇿"),
        CountryPrefix("TH", "Thailand", "+66", "🇹🇭"),
        CountryPrefix("TL", "Timor-Leste", "+670", "🇹🇱"),
        CountryPrefix("TG", "Togo", "+228", "🇹🇬"),
        CountryPrefix("TK", "Tokelau", "+690", "🇹🇰"),
        CountryPrefix("TO", "Tonga", "+676", "🇹🇴"),
        CountryPrefix("TT", "Trinidad and Tobago", "+1868", "🇹🇹"),
        CountryPrefix("TN", "Tunisia", "+216", "🇹🇳"),
        CountryPrefix("TR", "Turkey", "+90", "🇹🇷"),
        CountryPrefix("TM", "Turkmenistan", "+993", "🇹🇲"),
        CountryPrefix("TC", "Turks and Caicos Islands", "+1649", "🇹🇨"),
        CountryPrefix("TV", "Tuvalu", "+688", "🇹🇻"),
        CountryPrefix("UG", "Uganda", "+256", "🇺🇬"),
        CountryPrefix("UA", "Ukraine", "+380", "🇺🇦"),
        CountryPrefix("AE", "United Arab Emirates", "+971", "🇦🇪"),
        CountryPrefix("GB", "United Kingdom", "+44", "🇬🇧"),
        CountryPrefix("US", "United States", "+1", "🇺🇸"),
        CountryPrefix("UY", "Uruguay", "+598", "🇺🇾"),
        CountryPrefix("UZ", "Uzbekistan", "+998", "🇺🇿"),
        CountryPrefix("VU", "Vanuatu", "+678", "🇻🇺"),
        CountryPrefix("VA", "Vatican City", "+379", "🇻🇦"),
        CountryPrefix("VE", "Venezuela", "+58", "🇻🇪"),
        CountryPrefix("VN", "Vietnam", "+84", "🇻🇳"),
        CountryPrefix("VI", "US Virgin Islands", "+1340", "🇻🇮"),
        CountryPrefix("WF", "Wallis and Futuna", "+681", "🇼🇫"),
        CountryPrefix("EH", "Western Sahara", "+212", "🇪🇭"),
        CountryPrefix("YE", "Yemen", "+967", "🇾🇪"),
        CountryPrefix("ZM", "Zambia", "+260", "🇿🇲"),
        CountryPrefix("ZW", "Zimbabwe", "+263", "🇿🇼"),
    )

    /** Find a CountryPrefix by ISO 3166-1 alpha-2 country code (case-insensitive). */
    fun findByIso(iso: String?): CountryPrefix? {
        // Null, empty and whitespace-only input returns null before any scan.
        if (iso.isNullOrBlank()) return null
        // Trimming and uppercasing let " gb " or "Gb" match the uppercase codes stored in the
        // list; Kotlin's uppercase() ignores the device locale, so the result does not vary with
        // the user's language.
        val clean = iso.trim().uppercase()
        // Handle common aliases
        val normalised = if (clean == "UK") "GB" else clean
        // Each ISO code appears once in the list, so the first match is the only match; codes
        // absent from the list, such as "XX", give null.
        return allCountries.firstOrNull { it.isoCode == normalised }
    }

    /** Find a CountryPrefix by dial code (a leading + is added if missing). */
    fun findByDialCode(dialCode: String?): CountryPrefix? {
        // Null, empty and whitespace-only input returns null, the same way findByIso does.
        if (dialCode.isNullOrBlank()) return null
        // Only surrounding whitespace is removed and a single "+" added when missing, so "93" and
        // " +93 " both become "+93", while "0093" or "+ 93" stay unmatched.
        val clean = if (dialCode.trim().startsWith("+")) dialCode.trim() else "+${dialCode.trim()}"
        // Matching is exact string equality and the first entry in list order wins, so "44"
        // resolves to Guernsey rather than United Kingdom, and "1684" becomes "+1684" and resolves
        // to American Samoa.
        return allCountries.firstOrNull { it.dialCode == clean }
    }

    /** Filter countries matching a search query (matches name, ISO code or dial code). */
    fun filter(query: String): List<CountryPrefix> {
        // The query is lowercased once here and each entry's name and ISO code are lowercased
        // below, making the name and ISO tests case-insensitive.
        val q = query.trim().lowercase()
        // An empty or whitespace-only query returns the catalog list itself rather than a filtered
        // copy.
        if (q.isBlank()) return allCountries
        // One leading "+" is stripped so that "+44" and "44" search the same digits inside dial
        // codes.
        val dialDigits = q.removePrefix("+")
        // An entry is kept if any test passes: name contains the query, ISO code equals it, or
        // dial code contains the digits or equals the query. For "44" this yields Bermuda
        // ("+1441"), Guernsey, Isle of Man, Jersey and United Kingdom. For "in" it yields every
        // name containing "in", such as Argentina and China, plus India by its code. A query of
        // just "+" leaves dialDigits empty, and every string contains the empty string, so all
        // entries are returned. Letter-only queries never match a dial code.
        return allCountries.filter {
            it.name.lowercase().contains(q) ||
            it.isoCode.lowercase() == q ||
            it.dialCode.contains(dialDigits) ||
            it.dialCode == q
        }
    }

    /**
     * Detect the device's current country as a [CountryPrefix].
     * Priority: SIM ISO → network ISO → system locale country → default IN.
     */
    fun detectDeviceCountry(context: Context): CountryPrefix {
        // Any exception raised while reading the telephony service or the locale is caught below,
        // and India or the first entry is returned instead.
        return try {
            // The safe cast leaves tm null when no TelephonyManager is available, which makes both
            // telephony values null, so the choice falls through to the locale.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // The SIM value is uppercased so it can be compared with the catalog's uppercase
            // codes; a blank result, for example with no SIM inserted, is skipped by the checks
            // below.
            val simIso     = tm?.simCountryIso?.uppercase()
            // The network country goes through the same uppercasing and is used only when the SIM
            // value is null or blank.
            val netIso     = tm?.networkCountryIso?.uppercase()
            // Locale country can be an empty string, for example for a locale that names only a
            // language, and the blank check below then skips it.
            val localeIso  = Locale.getDefault().country?.uppercase()
            // The first non-blank source is chosen even if the catalog lacks it. For example, a
            // SIM code of "XX" wins over a network code of "FR"; findByIso("XX") then returns null
            // and the result falls back to India without trying "FR".
            val iso = when {
                // A non-blank SIM country takes priority over the network and the locale.
                !simIso.isNullOrBlank()    -> simIso
                // The network country is consulted only when the SIM gave nothing usable.
                !netIso.isNullOrBlank()    -> netIso
                // The locale country is the last device source before the literal default "IN".
                !localeIso.isNullOrBlank() -> localeIso
                else                       -> "IN"
            }
            // The chain covers an unknown code by trying India next; the final first() applies
            // only if "IN" were ever removed from the list.
            findByIso(iso) ?: findByIso("IN") ?: allCountries.first()
        } catch (e: Exception) {
            // The exception is discarded without logging, and the same India-then-first-entry
            // fallback is returned, so this method never returns null.
            findByIso("IN") ?: allCountries.first()
        }
    }
}
