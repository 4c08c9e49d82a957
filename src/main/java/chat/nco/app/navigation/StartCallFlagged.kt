/*
 * Builds the same call route as StartCall, but with the boolean flag set to true.
 */
package chat.nco.app.navigation

import androidx.navigation.NavHostController

class StartCallFlagged(
    private val navController: NavHostController
) : (String) -> Unit {
    override fun invoke(contactName: String) {
        navController.navigate(
            Screen.Call.createRoute(contactName, true)
        )
    }
}
