// Stand-in for the host's plug-in loading: a plug-in contributes through a ContributionScope.
package fleet.kernel.plugins

import fleet.kernel.ChangeScope
import kotlinx.coroutines.CoroutineScope

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope

class ContributionScope(val contributorScope: PluginScope) : ChangeScope

interface Plugin {
  fun ContributionScope.load()
}
