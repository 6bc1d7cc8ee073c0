// Stand-in for the host's editor: a document and a caret that follows edits as a LEFT anchor.
package andel.editor

import andel.operation.Sticky
import fleet.common.document.DocumentEntity

class Anchor(val sticky: Sticky)
enum class AnchorLifetime { MUTATION }
class CaretPosition(val offset: Long)

class Caret(val offset: Long) {
  fun move(position: CaretPosition) = Caret(position.offset)
}

class MultiCaret(private val editor: TransientEditor) {
  var anchor: Anchor? = null

  fun moveCarets(carets: List<Caret>) {
    anchor = editor.document.createAnchor(carets.first().offset, AnchorLifetime.MUTATION, Sticky.LEFT)
  }
}

class TransientEditor {
  lateinit var document: DocumentEntity
  var title = ""
  val multiCaret = MultiCaret(this)
  val currentCaret get() = Caret(multiCaret.anchor?.let(document::resolveAnchor) ?: 0)
}

fun TransientEditor.moveCarets(carets: List<Caret>) = multiCaret.moveCarets(carets)
