/*
 * Opens the contacts app's insert-or-edit screen, prefilled with the message's contact name and
 * phone, as a parameterless callback.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.widget.Toast
import chat.nco.app.data.models.ChatMessage

internal class AddContactAction(
    private val context: Context,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() = perform()
    fun perform() {
        try {
            val intent = Intent(Intent.ACTION_INSERT_OR_EDIT).apply {
                type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
                putExtra(ContactsContract.Intents.Insert.NAME, message.contactName)
                putExtra(ContactsContract.Intents.Insert.PHONE, message.contactPhone)
                // A plain Context may not be an Activity, and starting an activity from one
                // without NEW_TASK throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            // Any failure to launch, such as no app handling the intent, only shows a short toast.
            Toast.makeText(context, "Contacts app nahi mila", Toast.LENGTH_SHORT).show()
        }
    }
}
