/*
 * Callback that replaces the repository's directory contacts state with each list it receives.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.GapporaUserContact

object GapporaContactsHandler : (List<GapporaUserContact>) -> Unit {
    override fun invoke(list: List<GapporaUserContact>) {
        DemoDataRepository._gapporaDirectoryContacts.value = list
    }
}
