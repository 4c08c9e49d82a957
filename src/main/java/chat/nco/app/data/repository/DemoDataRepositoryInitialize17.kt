package chat.nco.app.data.repository

internal object DemoDataRepositoryInitialize17 :
    Function0<(Unit)> {
    override fun invoke() {
        // Runs syncRegistrationWithBackend once on every invocation; it takes no arguments.
        DemoDataRepository.syncRegistrationWithBackend()
    }
}
