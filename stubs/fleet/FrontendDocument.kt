// Stand-in for the host's document markup.
package fleet.frontend.document

import andel.intervals.Intervals
import fleet.common.document.DocumentEntity
import noria.model.components.editor.MarkupData

class DocumentMarkupEntity {
  var layer = 0
  lateinit var debugName: String
  lateinit var document: DocumentEntity
  lateinit var intervals: Intervals<Long, MarkupData>
}
