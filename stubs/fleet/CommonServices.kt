// Stand-in for the host's service registry: the implementations the host added to the store.
package fleet.common.services

import com.jetbrains.rhizomedb.byEntityType
import kotlin.reflect.KClass

fun <T : Any> services(c: KClass<T>, context: Any): List<T> = byEntityType(c)
