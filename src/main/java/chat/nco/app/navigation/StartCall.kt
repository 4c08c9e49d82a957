/*
 * Callable that opens the call route for a contact name with its boolean flag set to false.
 */
package chat.nco.app.navigation

import androidx.navigation.NavHostController

class StartCall(
    private val navController: NavHostController
) : (String) -> Unit {
    override fun invoke(contactName: String) {
        navController.navigate(
            Screen.Call.createRoute(contactName, false)
        )
    }
}
