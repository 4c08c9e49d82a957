package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Setting the shared flag to false dismisses the dialog on the caller's next recomposition.
 */
fun addToGroupConfirm(context: Context, contactName: String, showAddToGroupDialog: MutableState<Boolean>) {
    showAddToGroupDialog.value = false
    Toast.makeText(context, "$contactName added to Gappora Developers Core 🚀", Toast.LENGTH_SHORT).show()
}
