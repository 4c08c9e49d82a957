package chat.nco.app.ui.screens.chats

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import chat.nco.app.data.security.LockedChatsManager

/**
 * On dispose, turns screen security off again when this chat was locked and the folder is locked.
 */
internal class LockScreenSecurityDisposable(
    private val isThisChatLocked: Boolean,
    private val hostActivity: Activity
) : DisposableEffectResult {
    override fun dispose() {
        // Only a locked chat switched screen security on, so other chats leave it alone. Back on
        // the unlocked folder it stays on.
        if (isThisChatLocked && !LockedChatsManager.isFolderUnlocked.value) {
            LockedChatsManager.setScreenSecurity(hostActivity, false)
        }
    }
}
