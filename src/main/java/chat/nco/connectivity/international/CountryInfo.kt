package chat.nco.connectivity.international

/** A country as CountryCodeHelper lists it: ISO code, name, dial code, flag and national number length. */
data class CountryInfo(
    val iso2: String,
    val name: String,
    val dialCode: String,
    val flag: String,
    val minDigits: Int,
    val maxDigits: Int
)
