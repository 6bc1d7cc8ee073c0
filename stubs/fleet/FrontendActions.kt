// Stand-in for the host's action registry and data keys.
package fleet.frontend.actions

import andel.editor.TransientEditor
import com.jetbrains.rhizomedb.DbContext
import fleet.kernel.plugins.ContributionScope
import noria.model.Action
import noria.model.DataKey

object FleetDataKeys {
  val window = DataKey<Any>("window")
  val lastEditorEntity = DataKey<TransientEditor>("lastEditorEntity")
  val editorEntity = DataKey<TransientEditor>("editorEntity")
}

fun InternalAction(action: Action) = action

fun ContributionScope.actions(vararg actions: Action) {
  DbContext.threadBound.impl.entities.addAll(actions)
}
