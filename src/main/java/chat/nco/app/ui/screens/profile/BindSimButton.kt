/*
 * Draws the confirm button of the SIM edit dialog, whose click runs BindSimAction over the same
 * state holders the dialog edits. Because states rather than plain values are handed over, the
 * action sees the latest input when tapped, not the text present at composition.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.nco.app.ui.theme.GapporaCommBlue

/**
 * A new BindSimAction holding these same states is built on every recomposition.
 */
@Composable
internal fun BindSimButton(context: Context, activeSimSlot: State<Int>, actualSimNumberInput: MutableState<String>, actualSimCarrierInput: MutableState<String>, myName: State<String>, myBio: State<String?>, myAvatarUri: State<String?>, showEditActualSimDialog: MutableState<Boolean>) {
    // The button has no enabled check, so it can be pressed with empty inputs, which BindSimAction
    // then handles.
    Button(
        onClick = BindSimAction(context, activeSimSlot, actualSimNumberInput, actualSimCarrierInput, myName, myBio, myAvatarUri, showEditActualSimDialog),
        colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
        content = { Text("Bind & Sync") }
    )
}
