/*
 * A no-argument callback that asks DemoDataRepository to resync registration with the backend.
 */
package chat.nco.app.data.repository

internal object AuthFailedHandler :
    Function0<(Unit)> {
    override fun invoke() {
        DemoDataRepository.syncRegistrationWithBackend()
    }
}
