/*
 * Supplies the top app bar actions for the status screen: a back button that finishes the hosting
 * activity, and an overflow button that opens a dropdown menu. The showStatusMenu flag drives the
 * menu; the button sets it, and both dismissal and each item click clear it, so the menu closes
 * before the chosen dialog or section flag is raised.
 */
package chat.nco.app.ui.screens.status

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import chat.nco.app.data.models.UserStatusStory

@Composable
private fun TopAppBarActions(
    context: Context,
    showStatusMenu: MutableState<Boolean>,
    showPrivacyDialog: MutableState<Boolean>,
    showMutedSection: MutableState<Boolean>,
    mutedStatuses: State<List<UserStatusStory>>,
    primaryTextColor: Color
): @Composable RowScope.() -> Unit = {
    IconButton(onClick = { (context as? ComponentActivity)?.finish() }) {
        // Back finishes the screen only when the context is a ComponentActivity; otherwise the as?
        // cast gives null and the tap does nothing.
        Icon(Icons.Default.ArrowBack, "Back", tint = primaryTextColor)
    }
    IconButton(onClick = { showStatusMenu.value = true }) {
        Icon(
            Icons.Default.MoreVert,
            "More",
            tint = primaryTextColor
        )
    }
    DropdownMenu(
        expanded = showStatusMenu.value,
        onDismissRequest = { showStatusMenu.value = false }
    ) {
        DropdownMenuItem(
            text = { Text("Status Privacy") },
            onClick = {
                showStatusMenu.value = false
                showPrivacyDialog.value = true
            }
        )
        // The muted entry appears only while at least one muted status exists; with an empty list,
        // the menu holds just the privacy item.
        if (mutedStatuses.value.isNotEmpty()) {
            DropdownMenuItem(
                text = { Text("Muted Status Updates") },
                onClick = {
                    showStatusMenu.value = false
                    showMutedSection.value = true
                }
            )
        }
    }
}
