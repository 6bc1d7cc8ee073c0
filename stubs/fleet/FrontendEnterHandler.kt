// Stand-in for the host's Enter handlers.
package fleet.frontend.lang.enterHandler

import andel.editor.TransientEditor
import fleet.com.intellij.psi.IElementType

interface EnterHandler {
  suspend fun preprocessEnter(editor: TransientEditor)
  suspend fun postProcessEnter(editor: TransientEditor)
}

abstract class EnterHandlerAdapter : EnterHandler {
  private var handled = false

  protected abstract suspend fun TransientEditor.doPreprocess(): Boolean
  protected abstract suspend fun TransientEditor.doPostprocess()

  override suspend fun preprocessEnter(editor: TransientEditor) {
    handled = editor.doPreprocess()
  }

  override suspend fun postProcessEnter(editor: TransientEditor) {
    if (handled) editor.doPostprocess()
  }
}

/** The host's generic brace Enter; this stand-in leaves the text to the host's newline. */
class BraceHandlerAdapter(val lbrace: IElementType, val rbrace: IElementType) : EnterHandler {
  override suspend fun preprocessEnter(editor: TransientEditor) = Unit
  override suspend fun postProcessEnter(editor: TransientEditor) = Unit
}
