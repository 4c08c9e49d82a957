package chat.nco.app.data.models

/**
 * isoCode comes first, so all four positional arguments are needed to set it.
 */
data class CountryPrefix(
    val isoCode: String,
    val name: String,
    val dialCode: String,
    val flag: String
) {
    // Convenience constructor for (name, dialCode, flag) with an empty ISO code
    constructor(name: String, dialCode: String, flag: String) : this("", name, dialCode, flag)
}
