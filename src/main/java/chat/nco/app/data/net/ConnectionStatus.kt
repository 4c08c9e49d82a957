/*
 * Lists the connection stages, declared in order from disconnected up to authenticated.
 */
package chat.nco.app.data.net

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    AUTHENTICATED,
}
