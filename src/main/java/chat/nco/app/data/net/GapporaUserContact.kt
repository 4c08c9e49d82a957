/*
 * Links an account id and username to a phone number and carrier.
 */
package chat.nco.app.data.net

data class GapporaUserContact(
    val userId: String,
    val username: String,
    val phoneNumber: String,
    val carrier: String,
    val localName: String = "",
)
