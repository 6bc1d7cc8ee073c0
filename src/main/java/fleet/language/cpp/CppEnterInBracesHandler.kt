/*
 * Customizes the Enter key for C++ braces, and delegates to the generic brace adapter whenever the
 * caret is not in the layout it handles. Before the edit, preprocessEnter skips the fallback when
 * both braces sit on one line and only indentation precedes the opening brace. After the edit,
 * postProcessEnter looks for a closing brace whose previous line ends with an opening brace that
 * stands alone. It then splits the gap into an empty caret line and reindents both braces and the
 * caret. Brace lookup is done on syntax leaves around the caret offset.
 */
package fleet.language.cpp

import andel.dropLeadingWhitespace
import andel.editor.AnchorLifetime
import andel.editor.CaretPosition
import andel.editor.TransientEditor
import andel.editor.moveCarets
import andel.operation.Sticky
import andel.text.TextLine

import com.cpp.lexer.CppTokenTypes

import fleet.ast.getActualAST
import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.sequenceLeft
import fleet.com.jetbrains.lang.syntax.sequenceRight
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.editor.editorconfig.editorConfig
import fleet.frontend.editor.editorconfig.fileAddress
import fleet.frontend.lang.Indenter
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.enterHandler.BraceHandlerAdapter
import fleet.frontend.lang.enterHandler.EnterHandler
import fleet.frontend.lang.indent.getIndenter
import fleet.frontend.lang.indent.previousLineIndent

object CppEnterInBracesHandler : EnterHandler {

  /**
   * Generic LBRACE/RBRACE handling, used whenever the C++-specific layout checks below reject the
   * caret position.
   */
  private val fallback = BraceHandlerAdapter(CppTokenTypes.LBRACE, CppTokenTypes.RBRACE)

  override suspend fun preprocessEnter(editor: TransientEditor) {
    if (!caretBetweenBracesOnOtherwiseEmptyLine(editor)) {
      fallback.preprocessEnter(editor)
    }
  }


  override suspend fun postProcessEnter(editor: TransientEditor) {
    val satisfactoryBracePair = caretByRBraceOnEmptySeparateLine(editor)
    if (satisfactoryBracePair == null) {
      fallback.postProcessEnter(editor)
    }
    else {
      reindentFirstBraceAndCaret(editor, satisfactoryBracePair)
    }
  }


  /**
   * Returns a pair only when the closing brace's previous line ends at or before the opening
   * brace's end and holds nothing but spaces or tabs before that brace; otherwise it returns null
   * and the fallback runs.
   */
  private suspend fun caretByRBraceOnEmptySeparateLine(editor: TransientEditor): BracePair? {
    val syntaxNode = leafByOffset(getActualAST(editor)!!.root(), editor.currentCaret.offset)
    val associatedLBrace = syntaxNode?.leftBraceSkipWhitespaces()
    val associatedRBrace = syntaxNode?.rightBraceSkipWhitespaces()
    if (associatedLBrace == null || associatedRBrace == null) {
      return null
    }
    val rBraceLine = editor.document.text.lineAtCharOffset(associatedRBrace.startOffset)
    val prevLine = rBraceLine.prev()

    val lBraceOnPrevLine = prevLine != null && prevLine.toChar <= associatedLBrace.endOffset
    return if (lBraceOnPrevLine && prevLine!!.hasOnlyIndentationBeforeNode(associatedLBrace)) {
      BracePair(associatedLBrace, associatedRBrace)
    }
    else null
  }

  /**
   * Turns e.g. "{\n}" into "{\n\n}" with each line reindented and the caret on the middle line.
   * Edits are applied to the later line first, so the captured start offset of the left brace
   * stays valid.
   */
  private suspend fun reindentFirstBraceAndCaret(
    editor: TransientEditor,
    satisfactoryBracePair: BracePair,
  ) {
    val document = editor.document
    val oldLineWithLBrace = document.text.lineAtCharOffset(satisfactoryBracePair.leftBrace.startOffset)
    val oldLineWithRBrace = document.text.lineAtCharOffset(satisfactoryBracePair.rightBrace.startOffset)

    // Fails unless the opening brace's line, with leading whitespace dropped, is exactly the brace
    // text.
    require(oldLineWithLBrace.dropLeadingWhitespace().asCharSequence().toString() == satisfactoryBracePair.leftBrace.text.toString()) {
      "requirement failed, that LBrace must be the sole symbol on its line"
    }
    val indenter = requireNotNull(document.getIndenter())

    // Left stickiness keeps this anchor before the newline inserted next, so it marks the empty
    // middle line where the caret ends up; in "{\n}" it stays at 2.
    val intermediateCaretAnchor = document.createAnchor(
      offset = oldLineWithRBrace.fromChar,
      lifetime = AnchorLifetime.MUTATION,
      stickiness = Sticky.LEFT,
    )

    // Right stickiness makes this anchor follow the closing brace past the inserted newline, from
    // 2 to 3 in the example.
    val rBraceAnchor = document.createAnchor(
      offset = satisfactoryBracePair.rightBrace.startOffset,
      lifetime = AnchorLifetime.MUTATION,
      stickiness = Sticky.RIGHT,
    )
    document.edit(document.text.insertOperation(oldLineWithRBrace.fromChar, "\n"))

    val lBraceDesiredIndent = desiredBraceIndentAtOffset(editor, satisfactoryBracePair.leftBrace.startOffset, indenter)
    // The closing brace's offset is re-read through its anchor because the newline insertion
    // shifted it.
    val rBraceDesiredIndent = desiredBraceIndentAtOffset(editor, document.resolveAnchor(rBraceAnchor)!!, indenter)

    val newLineWithRBrace = document.text.lineAtCharOffset(document.resolveAnchor(rBraceAnchor)!!)
    // Replaces everything between the start of the closing brace's line and the brace itself with
    // the computed indent.
    document.edit(
      document.text.replaceOperation(newLineWithRBrace.fromChar,
                                     document.resolveAnchor(rBraceAnchor)!!,
                                     rBraceDesiredIndent)
    )
    document.edit(document.text.replaceOperation(oldLineWithLBrace.fromChar,
                                                 satisfactoryBracePair.leftBrace.startOffset,
                                                 lBraceDesiredIndent)
    )

    // Resolved only after both brace lines are rewritten, since the left-brace replacement can
    // change the length of text before this anchor.
    val intermediateCaretPosition = document.resolveAnchor(intermediateCaretAnchor)!!
    val lineWithCaret = document.text.lineAtCharOffset(intermediateCaretPosition)
    val caretDesiredIndent = desiredBraceIndentAtOffset(editor, intermediateCaretPosition, indenter)
    document.edit(document.text.replaceOperation(lineWithCaret.fromChar,
                                                 intermediateCaretPosition,
                                                 caretDesiredIndent)
    )

    // The caret is placed just after the inserted indentation, e.g. at line start plus 4 for a
    // four-space indent.
    editor.moveCarets(listOf(editor.currentCaret.move(CaretPosition(lineWithCaret.fromChar + caretDesiredIndent.length))))
  }

  /**
   * No need to reinvent the wheel: the braces are indented by the same rules as the code block
   * between them.
   */
  private suspend fun desiredBraceIndentAtOffset(editor: TransientEditor, offset: Long, indenter: Indenter): String {
    // Asks the indenter in adjust-on-enter mode; if it yields no indent, the indentation of the
    // previous line is used.
    val preliminaryIndent =
      indenter.indent(offset, getActualAST(editor)!!.root(), editor.document.text, editor.document.fileAddress,
                      TypingSettings.withDbSettings(editor.document.editorConfig),
                      IndentingMode.ADJUST_ON_ENTER)?.indent
    return preliminaryIndent
           ?: previousLineIndent(editor.document.text, editor.document.text.lineAtCharOffset(offset).fromChar)
  }


  private suspend fun caretBetweenBracesOnOtherwiseEmptyLine(editor: TransientEditor): Boolean {
    val syntaxNode = leafByOffset(getActualAST(editor)!!.root(), editor.currentCaret.offset)
    val associatedLBrace = syntaxNode?.leftBraceSkipWhitespaces()
    val associatedRBrace = syntaxNode?.rightBraceSkipWhitespaces()
    if (associatedLBrace == null || associatedRBrace == null) {
      return false
    }
    val lBraceLine = editor.document.text.lineAtCharOffset(associatedLBrace.startOffset)

    // True only when the closing brace ends no later than the end of the opening brace's line,
    // i.e. both braces sit on one line.
    return if (associatedRBrace.endOffset <= lBraceLine.toChar) {
      lBraceLine.hasOnlyIndentationBeforeNode(associatedLBrace)
    }
    else false
  }

  /**
   * Only spaces and tabs count as indentation, so any other character before a brace fails the
   * check.
   */
  private val WHITESPACE_SYMBOLS = charArrayOf(' ', '\t')

  private fun TextLine.hasOnlyIndentationBeforeNode(node: SyntaxNode) =
    fragment(fromChar, node.startOffset).asCharSequence().all { it in WHITESPACE_SYMBOLS }

  private fun SyntaxNode.rightBraceSkipWhitespaces(): SyntaxNode? {
    val possiblyRightBrace = sequenceRight(inclusive = false)
      .filter { TokenType.WHITE_SPACE != it.type }
      .firstOrNull()
    return if (possiblyRightBrace?.type == CppTokenTypes.RBRACE) possiblyRightBrace else null
  }

  /**
   * Skips closing braces as well as whitespace while walking left, so the first remaining token
   * must be an opening brace.
   */
  private fun SyntaxNode.leftBraceSkipWhitespaces(): SyntaxNode? {
    val possiblyLeftBrace = sequenceLeft(inclusive = false)
      .filter { it.type != TokenType.WHITE_SPACE && it.type != CppTokenTypes.RBRACE }
      .firstOrNull()
    return if (possiblyLeftBrace?.type == CppTokenTypes.LBRACE) possiblyLeftBrace else null
  }


  private data class BracePair(val leftBrace: SyntaxNode,
                               val rightBrace: SyntaxNode,
  )
}
