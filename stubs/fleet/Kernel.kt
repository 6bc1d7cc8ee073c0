// Stand-in for the host's kernel: changes to the entity store, queries as flows, sagas.
package fleet.kernel

import com.jetbrains.rhizomedb.DbContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

interface ChangeScope {
  fun <T : Any> new(c: KClass<T>, init: T.() -> Unit): T =
    c.java.getDeclaredConstructor().newInstance().apply(init).also { DbContext.threadBound.impl.entities += it }

  fun delete(entity: Any) {
    DbContext.threadBound.impl.entities.remove(entity)
  }
}

fun tick(): Long = DbContext.threadBound.impl.version.run { value += 1; value }

fun <T> change(body: ChangeScope.() -> T): T = object : ChangeScope {}.body().also { tick() }

fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = body()

fun <T> queryAsFlow(query: () -> T): Flow<T> = DbContext.threadBound.impl.version.map { query() }.distinctUntilChanged()

inline fun <T> withEntities(vararg entities: Any, body: () -> T): T = body()

fun CoroutineScope.saga(body: suspend CoroutineScope.() -> Unit) = launch(block = body)
