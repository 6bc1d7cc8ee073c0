// Stand-in for the outside C/C++ parser definition: its lexer and the tokens the parser skips.
package com.cpp

import com.cpp.lexer.CppLexer
import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.psi.TokenType
import fleet.lang.intellij.common.Lexer

class CppParserDefinition {
  val whitespaceTokens = setOf(TokenType.WHITE_SPACE)
  val commentTokens = setOf(CppTokenTypes.LINE_COMMENT, CppTokenTypes.BLOCK_COMMENT, CppTokenTypes.DOXYGEN_BLOCK_COMMENT)

  fun createLexer(project: Any?): Lexer = CppLexer()
}
