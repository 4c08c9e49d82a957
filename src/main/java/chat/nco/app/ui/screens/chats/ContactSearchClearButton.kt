/*
 * Draws a small close icon only while the shared search query holds non-whitespace text. Tapping
 * the icon runs ClearContactSearchAction on that same MutableState.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.filled.Close

class ContactSearchClearButton(
    private val contactSearchQuery: MutableState<String>,
    private val secondaryTextColor: Color
) {
    @Composable
    fun Content() {
            // Reading the state here makes this composable recompose when the query changes, and
            // isNotBlank means a query of only spaces, such as "  ", still hides the button.
            if (contactSearchQuery.value.isNotBlank()) {
                // One action object is kept while the button stays in composition, since the state
                // it wraps never changes for this instance.
                val onClick = remember { ClearContactSearchAction(contactSearchQuery) }
                IconButton(onClick = onClick) {
                    Icon(Icons.Default.Close, contentDescription = "Clear search", tint = secondaryTextColor, modifier = Modifier.size(16.dp))
                }
            }
    }
}
