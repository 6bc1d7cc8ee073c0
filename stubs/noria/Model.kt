// Stand-in for the host's action model: an action's block runs anew for each run, with that run's data.
package noria.model

import andel.CapturedOffset
import kotlinx.coroutines.CoroutineScope

data class ActionId(val id: String)
class DataKey<T>(val name: String)
enum class CommonTrigger { FollowHyperLink }

object CommonDataKeys {
  val targetOffset = DataKey<CapturedOffset>("targetOffset")
}

class CallbackScope(val coroutineScope: CoroutineScope)

class ActionBuilder(private val data: Map<DataKey<*>, Any?>) {
  class Value<T>(val value: T)

  var aliases = listOf<String>()
  var trigger: CommonTrigger? = null
  var hide = false
  var missing = false
  var onRun: (suspend CallbackScope.() -> Unit)? = null
  var onUpdate: (ActionBuilder.() -> Unit)? = null

  fun nameAliases(vararg names: String) { aliases = names.toList() }
  fun shortcut(trigger: CommonTrigger) { this.trigger = trigger }
  @Suppress("UNCHECKED_CAST")
  fun <T> optional(key: DataKey<T>) = Value(data[key] as T?)
  @Suppress("UNCHECKED_CAST")
  fun <T> required(key: DataKey<T>): Value<T> = optional(key).also { if (it.value == null) missing = true } as Value<T>
  fun callback(body: suspend CallbackScope.() -> Unit) { onRun = body }
  fun dynamic(body: ActionBuilder.() -> Unit) { onUpdate = body }
  fun setHidden(hidden: Boolean) { hide = hidden }
}

class Action(val id: ActionId, val title: String, private val build: ActionBuilder.() -> Unit) {
  /** Runs the action with [data]; false when a required key is missing, it is hidden or has no callback. */
  suspend fun perform(data: Map<DataKey<*>, Any?>, scope: CoroutineScope): Boolean {
    val builder = ActionBuilder(data).apply(build)
    builder.onUpdate?.invoke(builder)
    val run = builder.onRun?.takeIf { !builder.missing && !builder.hide } ?: return false
    CallbackScope(scope).run()
    return true
  }
}

fun buildAction(id: ActionId, title: String, build: ActionBuilder.() -> Unit) = Action(id, title, build)
