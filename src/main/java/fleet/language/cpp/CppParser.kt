/*
 * Builds the C++ marker parser lazily on first use from a chameleon parser plus the lexer,
 * whitespace tokens and comment tokens of one shared, lazily created parser definition.
 */
package fleet.language.cpp

import com.cpp.CppParserDefinition
import fleet.lang.intellij.common.MarkersIntellijParser
import fleet.lang.intellij.common.ParserFactory

private val cppParserDefinition by lazy {
  CppParserDefinition()
}

val CppParser: MarkersIntellijParser by lazy {
  ParserFactory.createMarkerParser(CppChameleonParser(),
                                   { cppParserDefinition.createLexer(null) },
                                   true,
                                   cppParserDefinition.whitespaceTokens,
                                   cppParserDefinition.commentTokens)
}
