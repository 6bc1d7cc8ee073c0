// Stand-in for the host's marker parser framework: lex, let the parser mark token ranges, build the tree.
package fleet.lang.intellij.common

import fleet.com.intellij.psi.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

interface Lexer {
  val tokenType: IElementType?
  val tokenStart: Int
  val tokenEnd: Int
  fun start(text: CharSequence)
  fun advance()
}

fun interface MarkerParser {
  fun parse(builder: MarkerBuilder)
}

/** Hands the parser the tokens, skipping whitespace and comments. */
class MarkerBuilder(private val tokens: List<Token>, private val skipped: Set<IElementType>) {
  class Token(val type: IElementType, val start: Int, val end: Int)

  inner class Marker(val start: Int) {
    var end = start
    lateinit var type: IElementType

    fun done(type: IElementType) {
      this.type = type
      end = maxOf(start, consumed)
      done += this
    }
  }

  private var index = 0
  private var consumed = 0
  val done = mutableListOf<Marker>()

  private fun skip(): Int {
    while (index < tokens.size && tokens[index].type in skipped) index++
    return index
  }

  val tokenType get() = tokens.getOrNull(skip())?.type
  fun eof() = tokenType == null
  fun advance() {
    consumed = skip() + 1
    index = consumed
  }
  fun mark() = Marker(skip())
}

class MarkersIntellijParser(private val parser: MarkerParser, private val lexerFactory: () -> Lexer, private val skipped: Set<IElementType>) {
  /** The outermost marker is the root and covers the whole text. */
  fun parse(text: CharSequence): SyntaxNode {
    val lexer = lexerFactory().apply { start(text) }
    val tokens = buildList {
      lexer.advance()
      while (lexer.tokenType != null) {
        add(MarkerBuilder.Token(lexer.tokenType!!, lexer.tokenStart, lexer.tokenEnd))
        lexer.advance()
      }
    }
    val markers = MarkerBuilder(tokens, skipped).also(parser::parse).done.asReversed().sortedWith(compareBy({ it.start }, { -it.end }))
    var next = 1
    fun offset(i: Int) = tokens.getOrNull(i)?.start ?: text.length
    fun node(type: IElementType, from: Int, to: Int): SyntaxNode {
      val children = mutableListOf<SyntaxNode>()
      var i = from
      while (i < to) {
        val m = markers.getOrNull(next)
        if (m != null && m.start == i && m.end <= to) {
          next++
          children += node(m.type, m.start, m.end)
          i = m.end
        }
        else tokens[i++].let { children += SyntaxNode(it.type, it.start.toLong(), it.end.toLong(), text.substring(it.start, it.end), emptyList()) }
      }
      return SyntaxNode(type, offset(from).toLong(), offset(to).toLong(), text.substring(offset(from), offset(to)), children)
    }
    return node(markers.first().type, 0, tokens.size)
  }
}

object ParserFactory {
  fun createMarkerParser(parser: MarkerParser, lexerFactory: () -> Lexer, collapseChameleons: Boolean,
                         whitespaceTokens: Set<IElementType>, commentTokens: Set<IElementType>) =
    MarkersIntellijParser(parser, lexerFactory, whitespaceTokens + commentTokens)
}
