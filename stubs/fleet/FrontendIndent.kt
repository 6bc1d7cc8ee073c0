// Stand-in for the host's indent helpers.
package fleet.frontend.lang.indent

import andel.indentOfLine
import andel.text.Text
import fleet.common.document.DocumentEntity
import fleet.frontend.language.languageOf

fun DocumentEntity.getIndenter() = languageOf(this)?.indenter

fun previousLineIndent(text: Text, offset: Long) =
  text.lineAtCharOffset(offset).prev()?.let { it.subSequence(0, it.indentOfLine()).toString() } ?: ""
