/*
 * Shows the onboarding welcome screen and, on continue, moves to SIM binding while removing the
 * welcome entry from the back stack.
 */
package chat.nco.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.nco.app.ui.screens.onboarding.OnboardingWelcomeScreen

class OnboardingWelcomeContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        OnboardingWelcomeScreen(
            onContinue = {
                // SIM binding comes next; it leads on to Main.
                navController.navigate(Screen.OnboardingSim.route) {
                    // Popping up to and including the welcome route means Back from SIM binding
                    // cannot return to the welcome screen.
                    popUpTo(Screen.OnboardingWelcome.route) {
                        inclusive = true
                    }
                }
            }
        )
    }
}
