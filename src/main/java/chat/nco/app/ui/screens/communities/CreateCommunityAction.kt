/*
 * Confirm action for the create-community dialog. A blank name gets a toast and nothing else;
 * otherwise DemoDataRepository creates a community with no members, and
 * CreateCommunityResultHandler reports the outcome by toast.
 */
package chat.nco.app.ui.screens.communities

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.repository.DemoDataRepository

internal class CreateCommunityAction(
    private val context: Context,
    private val newCommunityName: MutableState<String>,
    private val newCommunityDesc: MutableState<String>,
    private val showCreateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (newCommunityName.value.isBlank()) {
            Toast.makeText(
                context,
                "कृपया कम्युनिटी का नाम दर्ज करें",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        // A blank description falls back to the fixed default text and a non-blank one is trimmed,
        // so "  " becomes the default and " Hi " becomes "Hi".
        DemoDataRepository.createCommunity(
            name = newCommunityName.value.trim(),
            members = emptyList(),
            description = newCommunityDesc.value.takeIf { it.isNotBlank() }?.trim() ?: "Sovereign Community Space",
            onResult = CreateCommunityResultHandler(context)
        )
        showCreateDialog.value = false
        newCommunityName.value = ""
        newCommunityDesc.value = ""
    }
}
