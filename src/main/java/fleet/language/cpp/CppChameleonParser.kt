package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.psi.IElementType
import fleet.lang.intellij.common.MarkerBuilder
import fleet.lang.intellij.common.MarkerParser

val CppFileType = IElementType("CPP_FILE")
val CppBlockType = IElementType("CPP_BLOCK")

/**
 * Parses only the block structure: each balanced `{ … }` is a block node; an unmatched `}` stays a
 * leaf and an unclosed `{` runs to the end of the text.
 */
class CppChameleonParser : MarkerParser {
  override fun parse(builder: MarkerBuilder) {
    val file = builder.mark()
    while (!builder.eof()) parseItem(builder)
    file.done(CppFileType)
  }

  private fun parseItem(builder: MarkerBuilder) {
    // Any token other than `{` becomes a leaf. Returning advance() means every call consumes at
    // least one token, so both loops always make progress.
    if (builder.tokenType != CppTokenTypes.LBRACE) return builder.advance()
    val block = builder.mark()
    builder.advance()
    while (!builder.eof() && builder.tokenType != CppTokenTypes.RBRACE) parseItem(builder)
    // Consume the closing `}` if there is one. At end of text the block stays open to the end, so
    // `} { a` gives block [2,5].
    if (!builder.eof()) builder.advance()
    block.done(CppBlockType)
  }
}
