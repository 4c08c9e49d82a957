package chat.nco.app

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import chat.nco.app.data.repository.DemoDataRepository

class MainActivity : AppCompatActivity() {

    companion object {
        /** The server no longer accepts this device's session: sign out. Runs on the main thread. */
        fun handleRevokedAccess(reason: String?) {
            Log.w("MainActivity", "Access revoked by the server${reason?.let { ": $it" } ?: ""}")
            DemoDataRepository.handleSessionExpired()
        }
    }
}
