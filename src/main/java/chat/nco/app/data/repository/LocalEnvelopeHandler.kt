/*
 * A callback that passes each LocalMessageEnvelope unchanged to
 * DemoDataRepository.handleIncomingLocalEnvelope and holds no state of its own.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.LocalMessageEnvelope

internal object LocalEnvelopeHandler : Function1<LocalMessageEnvelope, (Unit)> {

    // Local envelope handler
    override fun invoke(envelope: LocalMessageEnvelope) {
        DemoDataRepository.handleIncomingLocalEnvelope(envelope)
    }
}
