/*
 * Lists the app's navigation destinations as a closed set of singletons, each holding a route
 * pattern. A {name} placeholder declares an argument, and the matching createRoute builds a
 * concrete route by putting the value where the placeholder sits, so both strings must keep the
 * same shape.
 */
package chat.nco.app.navigation

sealed class Screen(val route: String) {
    object OnboardingWelcome : Screen("onboarding_welcome")
    object OnboardingSim : Screen("onboarding_sim")
    object Main : Screen("main")
    object ChatDetail : Screen("chat_detail/{chatId}") {
        fun createRoute(chatId: String) = "chat_detail/$chatId"
    }
    /**
     * contactName is a path argument and isVideo a query argument; createRoute("A") gives
     * "call/A?isVideo=false".
     */
    object Call : Screen("call/{contactName}?isVideo={isVideo}") {
        fun createRoute(contactName: String, isVideo: Boolean = false) = "call/$contactName?isVideo=$isVideo"
    }
    object StatusViewer : Screen("status_viewer/{statusId}") {
        fun createRoute(statusId: String) = "status_viewer/$statusId"
    }
    object ChannelDetail : Screen("channel_detail/{channelId}") {
        fun createRoute(channelId: String) = "channel_detail/$channelId"
    }
    object LockedChats : Screen("locked_chats")
    object LockedChatsSettings : Screen("locked_chats_settings")
    object FeatureIntroduction : Screen("feature_introduction")
    object GroupInfo : Screen("group_info/{groupId}") {
        fun createRoute(groupId: String) = "group_info/$groupId"
    }
    object LinkedDevices : Screen("linked_devices")
    object ContactProfile : Screen("contact_profile/{contactId}") {
        fun createRoute(contactId: String) = "contact_profile/$contactId"
    }
    object Profile : Screen("profile")
    object SecurityHub : Screen("security_hub")
}
