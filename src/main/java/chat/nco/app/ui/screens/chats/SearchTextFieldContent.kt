/*
 * Builds a full-width, single-line outlined text field bound to the shared search query. It shows
 * searchQuery.value and writes each edit back through SearchQueryChangeHandler, so the field and
 * other readers of the state stay in step.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.Text

internal class SearchTextFieldContent(
    private val searchQuery: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember { SearchQueryChangeHandler(searchQuery) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search chats or type a 10-digit number...") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )
    }
}
