// Stand-in for the host's language services: indenters, formatters, peculiarities.
package fleet.frontend.lang

import andel.text.Text
import andel.text.TextRange
import fleet.api.FileAddress
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.common.document.DocumentEntity
import fleet.frontend.editor.editorconfig.TypingSettings

class Indent(val indent: String)

enum class IndentingMode { ADJUST_ON_ENTER }

interface Indenter {
  fun indent(rawOffset: Long, root: SyntaxNode, text: Text, path: FileAddress?, settings: TypingSettings, mode: IndentingMode): Indent?
}

interface ThirdPartyLocalFormatter {
  class ReplaceOp(val start: Long, val end: Long, val text: String)

  fun reformatDocument(document: DocumentEntity, sortedTextRanges: List<TextRange>): List<ReplaceOp>
}

interface LangPeculiarities {
  fun elementTypeDependsOnIndentation(): Boolean
  fun mayReindentOnPaste(): Boolean
  fun allowsASTIndenter(): Boolean
}
