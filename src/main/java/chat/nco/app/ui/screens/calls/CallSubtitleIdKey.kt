/*
 * Maps each CallSubtitle to its id field, returned as Any?.
 */
package chat.nco.app.ui.screens.calls

import chat.nco.app.data.models.CallSubtitle

private object CallSubtitleIdKey : (CallSubtitle) -> Any? {
    override fun invoke(it: CallSubtitle): Any? {
        return it.id
    }
}
