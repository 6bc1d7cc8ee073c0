// Stand-in for the host's parse of an editor's current text.
package fleet.ast

import andel.editor.TransientEditor
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.language.languageOf

class AST(private val root: SyntaxNode) {
  fun root() = root
}

fun getActualAST(editor: TransientEditor) =
  languageOf(editor.document)?.let { AST(it.parser.parse(editor.document.text.charSequence())) }
