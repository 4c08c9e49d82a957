/*
 * Callable that pushes the channel detail route built from the given channel id.
 */
package chat.nco.app.navigation

import androidx.navigation.NavHostController

class OpenChannelDetail(
    private val navController: NavHostController
) : (String) -> Unit {
    override fun invoke(channelId: String) {
        navController.navigate(Screen.ChannelDetail.createRoute(channelId))
    }
}
