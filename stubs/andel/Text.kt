// Stand-in for the host editor's immutable text and its lines.
package andel.text

import andel.operation.Operation

data class TextRange(val start: Long, val end: Long) {
  val length get() = end - start
}

class Text private constructor(private val s: String) {
  companion object {
    fun makeText(s: String) = Text(s)
  }

  fun charsCount() = s.length.toLong()
  fun charSequence(): CharSequence = s
  fun charSequence(from: Long, to: Long): CharSequence = substring(from, to)
  fun substring(from: Long, to: Long) = s.substring(from.toInt(), to.toInt())
  fun lineAtCharOffset(offset: Long) = lines().atCharOffset(offset)
  fun replaceOperation(start: Long, end: Long, text: String) = Operation.replaceAt(start, substring(start, end), text, charsCount())
  fun insertOperation(offset: Long, text: String) = Operation.insertAt(offset, text, charsCount())
  override fun toString() = s

  fun lines() = TextLines(buildList {
    var from = 0
    while (true) {
      val nl = s.indexOf('\n', from)
      if (nl < 0) break
      add(TextLine(this@Text, from.toLong(), nl.toLong(), nl + 1L, size.toLong()))
      from = nl + 1
    }
    add(TextLine(this@Text, from.toLong(), charsCount(), charsCount(), size.toLong()))
  })
}

class TextLines(private val list: List<TextLine>) : List<TextLine> by list {
  operator fun get(index: Long) = list[index.toInt()]
  fun offsetToLineNumber(offset: Long) = list.indexOfLast { it.fromChar <= offset }.toLong()
  fun atCharOffset(offset: Long) = get(offsetToLineNumber(offset))
}

/** A line, or a piece of one; offsets are the text's. */
class TextLine(val text: Text, val fromChar: Long, val toChar: Long, val toCharIncludingSeparator: Long, val lineNumber: Long) {
  fun prev() = if (lineNumber > 0) text.lines()[lineNumber - 1] else null
  fun asCharSequence() = LineChars(toString())
  fun fragment(from: Long, to: Long) = TextLine(text, from, to, to, lineNumber)
  fun subSequence(start: Long) = fragment(fromChar + start, toChar)
  fun subSequence(start: Long, end: Long) = fragment(fromChar + start, fromChar + end)
  override fun toString() = text.substring(fromChar, toChar)
}

class LineChars(private val s: String) : CharSequence by s {
  fun subSequence(start: Int) = s.substring(start)
  override fun toString() = s
}
