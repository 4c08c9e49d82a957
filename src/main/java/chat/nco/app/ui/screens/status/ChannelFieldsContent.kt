/*
 * Renders the channel-creation form as a composable lambda object: a note about channels, then
 * outlined text fields for the name, handle and description. Each field shows the current text
 * from a MutableState that the caller passes in. Each edit goes back through a small setter
 * object, so the caller owns all three values and sees every keystroke. The note's colour comes in
 * from the caller, while the type style comes from the Material theme.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Channel creation fields (name, handle, description).
 */
@Suppress("FunctionNaming", "UnusedPrivateClass")
internal class ChannelFieldsContent(
    private val secondaryTextColor: Color,
    private val newChannelName: MutableState<String>,
    private val newChannelHandle: MutableState<String>,
    private val newChannelDesc: MutableState<String>,
) : @Composable () -> Unit {
    /**
     * Lays out the note and the fields in one column, left-aligned, with 10 dp between each child.
     */
    @Composable
    override fun invoke() =
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Channels are 1-to-many public broadcast feeds. Followers cannot see your phone number.",
                color = secondaryTextColor,
                style = MaterialTheme.typography.bodySmall,
            )
            // The name and handle fields are single-line, so Enter does not add a newline to them.
            OutlinedTextField(
                value = newChannelName.value,
                onValueChange = remember { NewChannelNameSetter(newChannelName) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Channel name") },
                singleLine = true,
            )
            OutlinedTextField(
                value = newChannelHandle.value,
                onValueChange = remember { NewChannelHandleSetter(newChannelHandle) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Handle") },
                singleLine = true,
            )
            // The description field can hold several lines but grows to at most three visible
            // lines before it scrolls.
            OutlinedTextField(
                value = newChannelDesc.value,
                onValueChange = remember { NewChannelDescSetter(newChannelDesc) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Description") },
                maxLines = 3,
            )
        }
}
