/*
 * A callback that flips a contact's blocked state in DemoDataRepository, then toasts a message
 * picked from the pre-toggle flag.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast
import chat.nco.app.data.repository.DemoDataRepository

@Suppress("KotlinFunctionalInterfaceLambda", "KotlinRedundantDiagnosticSuppress")
internal class ToggleBlockContactAction(private val contactId: String, private val context: Context, private val isBlocked: Boolean) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.toggleBlockContact(this.contactId)
        // isBlocked is the state before the toggle
        val message = if (!this.isBlocked) "Contact Blocked \uD83D\uDEAB" else "Contact Unblocked ✓"
        Toast.makeText(this.context, message, 0).show()
    }
}
