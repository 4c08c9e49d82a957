/*
 * Callable that pushes the status viewer route for a status id, keeping the caller beneath it.
 */
package chat.nco.app.navigation

import androidx.navigation.NavHostController

class OpenStatusViewer(
    private val navController: NavHostController
) : (String) -> Unit {
    override fun invoke(statusId: String) {
        navController.navigate(
            Screen.StatusViewer.createRoute(statusId)
        )
    }
}
