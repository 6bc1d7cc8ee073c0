// Stand-in for the host's editor settings (indent style, indent size, tab width).
package fleet.frontend.editor.editorconfig

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress

/** The host's settings; an entity in the store overrides the defaults. */
class EditorConfigs {
  var useTabs = false
  var indent = 4
  var tabSize = 4
}

class TypingSettings(val editorConfigs: EditorConfigs) {
  companion object {
    fun withDbSettings(editorConfigs: EditorConfigs) = TypingSettings(editorConfigs)
  }
}

val DocumentEntity.editorConfig get() = byEntityType(EditorConfigs::class).lastOrNull() ?: EditorConfigs()
val DocumentEntity.fileAddress get() = locationFileAddress

fun EditorConfigs.isTabIndent(path: FileAddress) = useTabs
fun EditorConfigs.indentSize(path: FileAddress) = indent
fun EditorConfigs.tabWidth(path: FileAddress) = tabSize
