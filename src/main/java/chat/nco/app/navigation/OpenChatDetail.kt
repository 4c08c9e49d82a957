/*
 * Callable that pushes the chat detail route for a chat id onto the stack.
 */
package chat.nco.app.navigation

import androidx.navigation.NavHostController

class OpenChatDetail(
    private val navController: NavHostController
) : (String) -> Unit {
    override fun invoke(chatId: String) {
        navController.navigate(Screen.ChatDetail.createRoute(chatId))
    }
}
