package fleet.language.cpp

import andel.editor.CaretPosition
import andel.editor.TransientEditor
import andel.indentOfLine
import andel.operation.Operation
import andel.operation.plus
import com.cpp.lexer.CppTokenTypes
import fleet.ast.getActualAST
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.length
import fleet.frontend.lang.enterHandler.EnterHandlerAdapter

class CppMultilineCommentHandler : EnterHandlerAdapter() {
  override suspend fun TransientEditor.doPreprocess(): Boolean {
    val ast = getActualAST(this)!!
    val caretOffset = currentCaret.offset
    // When nothing is found at the caret, the leaf just before it is used.
    val leaf = ast.root().leafByOffset(caretOffset) ?: ast.root().leafByOffset(caretOffset - 1) ?: return false
    if (leaf.type != CppTokenTypes.BLOCK_COMMENT && leaf.type != CppTokenTypes.DOXYGEN_BLOCK_COMMENT) return false
    val text = document.text
    val startLine = text.lineAtCharOffset(leaf.startOffset)
    val currentLine = text.lineAtCharOffset(caretOffset)
    val leafText = leaf.text
    // Lines after the comment's first line up to and including the caret's line; empty when the
    // caret is on the opening line.
    val consequentLines = text.lines().subList(startLine.lineNumber.toInt() + 1, currentLine.lineNumber.toInt() + 1)
    val isAllStartingWithAsterisk = consequentLines.all { it.asCharSequence().trimStart().startsWith("*") }

    val needCloseComment = if (consequentLines.isNotEmpty()) {
      false
    }
    else {
      if (!leafText.subSequence(0, (caretOffset - leaf.startOffset).toInt()).startsWith("/*"))
        return false
      // unterminated, very long, or containing another comment opening after the caret
      if (!leafText.endsWith("*/")) true
      else if (leafText.length > 1000) true
      else leafText.subSequence((caretOffset - leaf.startOffset).toInt(), leaf.length.toInt()).dropLast(2).contains("/*")
    }

    val needPrependAsterisk =
      consequentLines.isNotEmpty() && isAllStartingWithAsterisk ||
      leaf.type == CppTokenTypes.DOXYGEN_BLOCK_COMMENT ||
      consequentLines.isEmpty() && (leafText.startsWith("/**") || leafText.startsWith("/*!"))

    val docLength = text.charsCount()
    var operations = if (needPrependAsterisk) {
      Operation.insertAt(caretOffset, "* ", docLength)
    } else {
      Operation.empty()
    }
    if (needCloseComment) {
      val closingSpaces = " ".repeat(currentLine.indentOfLine().toInt() + 1)
      operations += Operation.insertAt(currentLine.toChar, "\n" + closingSpaces + "*/", docLength)
    }
    document.edit(operations)
    return true
  }

  override suspend fun TransientEditor.doPostprocess() {
    val currentLine = document.text.lines().atCharOffset(currentCaret.offset)
    val previousLine = currentLine.prev() ?: return
    val previousText = previousLine.asCharSequence()
    val i = previousText.indentOfLine()
    val isFromDocCommentStart = previousText.subSequence(i).startsWith("/**")
    val hasAsterisk = currentLine.subSequence(currentLine.indentOfLine()).asCharSequence().startsWith("*")
    val indent = previousText.subSequence(0, i).toString() + (if (isFromDocCommentStart) " " else "")

    document.edit(Operation.replaceAt(currentLine.fromChar,
                                      currentLine.subSequence(0, currentLine.indentOfLine()).toString(),
                                      indent,
                                      document.text.charsCount()))
    // Places the caret at the new indent, two columns further when the line starts with "*" so it
    // lands after "* ".
    multiCaret.moveCarets(listOf(currentCaret.move(
      CaretPosition(currentLine.fromChar + indent.length + if (hasAsterisk) 2 else 0))))
  }
}
