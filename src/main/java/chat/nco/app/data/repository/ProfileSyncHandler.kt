/*
 * Turns a profile sync result into a status message: one for success, one for phone_number_in_use,
 * and a generic one that embeds err.
 */
package chat.nco.app.data.repository

object ProfileSyncHandler : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, err: String?) {
        DemoDataRepository._profileSyncMessage.value = if (ok) "Profile server par update ho gaya ✓"
        else {
            val conflict = err == "phone_number_in_use"
            if (conflict) "Ye mobile number kisi aur account me hai, server par update nahi hua"
            else "Server update fail ($err). Baad me dobara try karein"
        }
    }
}
