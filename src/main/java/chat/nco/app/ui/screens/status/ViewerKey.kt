/*
 * Builds each viewer's key from its userId plus its viewedAt value.
 */
package chat.nco.app.ui.screens.status

import chat.nco.app.data.net.ServerStatusViewer

private object ViewerKey : (ServerStatusViewer) -> Any {
    override fun invoke(viewer: ServerStatusViewer): Any = viewer.userId + viewer.viewedAt
}
