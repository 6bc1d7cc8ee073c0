// Stand-in for the host's documents: text, a file address, anchors, and a timestamp per edit.
package fleet.common.document

import andel.editor.Anchor
import andel.editor.AnchorLifetime
import andel.operation.Operation
import andel.operation.Sticky
import andel.text.Text
import fleet.api.FileAddress
import fleet.kernel.tick

class DocumentEntity(text: Text, val address: FileAddress? = null) {
  var text = text
    private set
  var version = 0L
    private set
  private val anchors = HashMap<Anchor, Long>()

  fun createAnchor(offset: Long, lifetime: AnchorLifetime, stickiness: Sticky) = Anchor(stickiness).also { anchors[it] = offset }

  fun resolveAnchor(anchor: Anchor): Long? = anchors[anchor]

  /** Applies the replacements from the last offset to the first; those at one offset come out in list order. */
  fun edit(operation: Operation) {
    val sb = StringBuilder(text.charSequence())
    for ((_, r) in operation.replacements.withIndex().sortedWith(compareBy({ -it.value.start }, { -it.index }))) {
      sb.replace(r.start.toInt(), r.end.toInt(), r.text)
      anchors.replaceAll { anchor, o ->
        when {
          o > r.end -> o + r.text.length - (r.end - r.start)
          o < r.start -> o
          anchor.sticky == Sticky.LEFT -> r.start
          else -> r.start + r.text.length
        }
      }
    }
    text = Text.makeText(sb.toString())
    version = tick()
  }
}

class DocumentFileEntity(val fileAddress: FileAddress)
class Location(val document: DocumentEntity)

fun location(document: DocumentEntity) = Location(document)
fun DocumentEntity.asDocument() = text
fun DocumentEntity.getDocumentFileEntity() = address?.let(::DocumentFileEntity)
val DocumentEntity.locationFileAddress get() = address
val DocumentEntity.timestamp get() = version
