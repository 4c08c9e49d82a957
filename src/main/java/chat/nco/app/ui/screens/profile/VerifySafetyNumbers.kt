/*
 * Closes the safety-number dialog by clearing its flag, then confirms the verification with a
 * short toast.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun verifySafetyNumbers(context: Context, showSafetyNumberDialog: MutableState<Boolean>) {
    showSafetyNumberDialog.value = false
    Toast.makeText(context, "Safety numbers verified ✓", Toast.LENGTH_SHORT).show()
}
