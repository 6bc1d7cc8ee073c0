// Stand-in for the host's navigation: opening an editor on a document, which the runner prints.
package fleet.frontend.navigation

import andel.editor.TransientEditor
import andel.text.Text
import fleet.common.document.DocumentEntity
import fleet.common.document.Location
import fleet.frontend.layout.ShowOpts
import fleet.kernel.change

class NavigationParams(val document: DocumentEntity, val title: String)

fun Location.toNavigationParams(title: String) = NavigationParams(document, title)

fun createDocument(text: Text, isReadOnly: Boolean) = DocumentEntity(text)

fun navigate(params: NavigationParams, showOpts: ShowOpts) = change {
  new(TransientEditor::class) {
    document = params.document
    title = params.title
  }
}
