/*
 * Holds one SIM or eSIM slot's carrier, phone number, country and support flags; country fields
 * default to India (+91).
 */
package chat.nco.app.data.models

data class SimCardSlot(
    val slotIndex:           Int,
    val carrierName:         String,
    val phoneNumber:         String,
    val iccIdSuffix:         String,
    val countryCode:         String = "+91",
    val flagEmoji:           String = "🇮🇳",
    val countryName:         String = "India",
    val isEsim:              Boolean = false,
    val isSupportedCarrier:  Boolean = true,
)
