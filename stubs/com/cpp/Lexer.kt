// Stand-in for the outside C/C++ lexer: tokens by regular expressions, tried in order.
package com.cpp.lexer

import fleet.com.intellij.psi.IElementType
import fleet.com.intellij.psi.TokenType
import fleet.lang.intellij.common.Lexer

object CppTokenTypes {
  val LINE_COMMENT = IElementType("LINE_COMMENT")
  val BLOCK_COMMENT = IElementType("BLOCK_COMMENT")
  val DOXYGEN_BLOCK_COMMENT = IElementType("DOXYGEN_BLOCK_COMMENT")
  val INCLUDE_DIRECTIVE = IElementType("INCLUDE_DIRECTIVE")
  val INCLUDE_NEXT_DIRECTIVE = IElementType("INCLUDE_NEXT_DIRECTIVE")
  val DIRECTIVE = IElementType("DIRECTIVE")
  val IDENTIFIER = IElementType("IDENTIFIER")
  val NUMBER = IElementType("NUMBER")
  val STRING_LITERAL = IElementType("STRING_LITERAL")
  val CHARACTER_LITERAL = IElementType("CHARACTER_LITERAL")
  val LBRACE = IElementType("LBRACE")
  val RBRACE = IElementType("RBRACE")
  val PUNCTUATION = IElementType("PUNCTUATION")
}

private val rules = with(CppTokenTypes) {
  listOf(
    "\\s+" to TokenType.WHITE_SPACE,
    "//[^\n]*" to LINE_COMMENT,
    "/\\*[*!](?!/)[\\s\\S]*?(\\*/|\\z)" to DOXYGEN_BLOCK_COMMENT,
    "/\\*[\\s\\S]*?(\\*/|\\z)" to BLOCK_COMMENT,
    "#\\s*include_next\\b" to INCLUDE_NEXT_DIRECTIVE,
    "#\\s*include\\b" to INCLUDE_DIRECTIVE,
    "#\\s*\\w+" to DIRECTIVE,
    "[A-Za-z_]\\w*" to IDENTIFIER,
    "\\.?\\d[\\w.]*" to NUMBER,
    "\"(\\\\.|[^\"\\\\\n])*\"?" to STRING_LITERAL,
    "'(\\\\.|[^'\\\\\n])*'?" to CHARACTER_LITERAL,
    "\\{" to LBRACE,
    "\\}" to RBRACE,
    "[\\s\\S]" to PUNCTUATION,
  ).map { (pattern, type) -> Regex(pattern) to type }
}

class CppLexer : Lexer {
  private var text: CharSequence = ""
  override var tokenType: IElementType? = null
  override var tokenStart = 0
  override var tokenEnd = 0

  override fun start(text: CharSequence) {
    this.text = text
    tokenType = null
    tokenStart = 0
    tokenEnd = 0
  }

  override fun advance() {
    tokenStart = tokenEnd
    val (match, type) = rules.firstNotNullOfOrNull { (regex, type) -> regex.matchAt(text, tokenStart)?.let { it to type } }
                        ?: (null to null)
    tokenType = type
    tokenEnd = match?.range?.last?.plus(1) ?: tokenStart
  }
}
