/*
 * Invoked as a no-argument callback, it only shows a short toast confirming a contact report.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast

@Suppress("KotlinFunctionalInterfaceLambda", "KotlinRedundantDiagnosticSuppress")
internal class ReportContactAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        // The literal 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.context, "Report submitted under IT Rules 2021 ✓", 0).show();
    }
}
