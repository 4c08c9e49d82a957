package chat.nco.app

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.navigation.NcoNavHost
import chat.nco.app.ui.screens.calls.LiveCallScreen
import chat.nco.app.ui.theme.NcoTheme
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * The app's one activity: the navigation graph in the chosen theme, with the live call drawn over
 * every screen. The incoming-call notification opens it as it is (no extras).
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val theme by DemoDataRepository.appTheme.collectAsState()
            NcoTheme(theme) {
                Box(Modifier.fillMaxSize()) {
                    NcoNavHost()
                    LiveCallScreen()
                }
            }
        }
        // Messages the repository and the call manager post are shown once each, while visible.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                DemoDataRepository.toastMessage.filterNotNull().collect { message ->
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                    DemoDataRepository.consumeToast()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        DemoDataRepository.setAppForegroundState(true)
        LockedChatsManager.checkAutoRelock()
    }

    override fun onStop() {
        DemoDataRepository.setAppForegroundState(false)
        LockedChatsManager.onAppBackgrounded()
        DemoDataRepository.flushPendingPersist()
        super.onStop()
    }

    companion object {
        /**
         * The server no longer accepts this device's session: sign out. Runs on the main thread.
         * The navigation graph follows isOnboarded back to onboarding.
         */
        fun handleRevokedAccess(reason: String?) {
            Log.w("MainActivity", "Access revoked by the server${reason?.let { ": $it" } ?: ""}")
            DemoDataRepository.handleSessionExpired()
        }
    }
}
