// Stand-in for the host's smart mode: problem fixes shown in its popup.
package fleet.plugins.smartMode.frontend

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.CoroutineScope
import noria.model.Action
import noria.model.ActionBuilder
import noria.model.ActionId
import noria.model.CallbackScope
import noria.model.buildAction

enum class Availability { SmartModePopup }

class SmartModeProblemActionEntity {
  lateinit var availability: Availability
  var order = 0
  lateinit var title: String
  lateinit var smartModeProblemId: String
  lateinit var action: Action
}

fun ContributionScope.registerSmartModeProblemAction(id: ActionId, title: String, fix: (window: Any, scope: CoroutineScope) -> Unit): Action =
  buildAction(id, title) {
    val window = required(FleetDataKeys.window)
    callback { fix(window.value, coroutineScope) }
  }.also { actions(it) }

fun ActionBuilder.smartModeCallback(body: suspend CallbackScope.() -> Unit) = callback(body)
