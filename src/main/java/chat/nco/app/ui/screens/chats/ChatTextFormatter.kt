/*
 * Parses message text with one regex and renders the result as an AnnotatedString.
 * tokenizeChatText walks the matches left to right and emits the gaps between them as plain
 * tokens. formatChatText then maps each token type to a SpanStyle. The *, _, ~ and ` delimiters
 * are dropped from the output, while # and @ stay in the text.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

// Message formatting as the help guide describes it: *bold*, _italic_, ~strike~, `code`, #tag and
// @mention. Delimiters must close on the same line; anything else stays plain.
private val chatTokenPattern = Regex("""\*([^*\n]+)\*|_([^_\n]+)_|~([^~\n]+)~|`([^`\n]+)`|(#[\p{L}\p{N}_]+)|(@[\p{L}\p{N}_]+)""")

/** Splits text into tokens, each of one ChatTokenType. */
internal fun tokenizeChatText(text: String): List<ChatToken> {
    val tokens = mutableListOf<ChatToken>()
    var last = 0
    for (match in chatTokenPattern.findAll(text)) {
        // Matches come in order and never overlap, so the span between the previous match end and
        // this start is plain text. Example: "hi *you* ok" gives PLAIN "hi ", BOLD "you", PLAIN "
        // ok".
        if (match.range.first > last) tokens += ChatToken(ChatTokenType.PLAIN, text.substring(last, match.range.first))
        val g = match.groupValues
        // Only one alternative matches at a time, and each needs at least one character, so
        // exactly one group is non-empty. The else branch is therefore the mention group.
        tokens += when {
            g[1].isNotEmpty() -> ChatToken(ChatTokenType.BOLD, g[1])
            g[2].isNotEmpty() -> ChatToken(ChatTokenType.ITALIC, g[2])
            g[3].isNotEmpty() -> ChatToken(ChatTokenType.STRIKE, g[3])
            g[4].isNotEmpty() -> ChatToken(ChatTokenType.CODE, g[4])
            g[5].isNotEmpty() -> ChatToken(ChatTokenType.TAG, g[5])
            else -> ChatToken(ChatTokenType.MENTION, g[6])
        }
        // range.last is inclusive, hence the +1.
        last = match.range.last + 1
    }
    // Picks up text after the final match. Empty input produces an empty list, and text with no
    // markup produces a single PLAIN token.
    if (last < text.length) tokens += ChatToken(ChatTokenType.PLAIN, text.substring(last))
    return tokens
}

/** The styled text of a message. */
internal fun formatChatText(text: String, accent: Color): AnnotatedString = buildAnnotatedString {
    tokenizeChatText(text).forEach { token ->
        val style = when (token.type) {
            ChatTokenType.PLAIN -> null
            ChatTokenType.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
            ChatTokenType.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
            ChatTokenType.STRIKE -> SpanStyle(textDecoration = TextDecoration.LineThrough)
            ChatTokenType.CODE -> SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x33000000))
            // Tags and mentions share the caller's accent colour, so both follow the theme passed
            // in.
            ChatTokenType.TAG, ChatTokenType.MENTION -> SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)
        }
        // Plain tokens are appended without a style scope.
        if (style == null) append(token.content) else withStyle(style) { append(token.content) }
    }
}
