// Stand-in for the host's scratch editors.
package fleet.frontend.editor.scratch

import andel.text.Text
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.NavigationParams
import fleet.frontend.navigation.createDocument
import fleet.frontend.navigation.navigate

fun openScratchEditor(text: String, showOpts: ShowOpts) =
  navigate(NavigationParams(createDocument(Text.makeText(text), false), "scratch"), showOpts)
