// Stand-in for the host editor's captured ranges and line helpers.
package andel

import andel.text.Text
import andel.text.TextLine
import andel.text.TextRange

class CapturedTextRange(val range: TextRange)
class CapturedOffset(val offset: Long)

fun CapturedTextRange.rebase(document: Text) = range
fun CapturedOffset.rebase(document: Text) = offset

fun CharSequence.indentOfLine(): Int = takeWhile { it == ' ' || it == '\t' }.length
fun TextLine.indentOfLine(): Long = asCharSequence().indentOfLine().toLong()
fun TextLine.dropLeadingWhitespace() = subSequence(indentOfLine())
