// Stand-in for the host's entity database lookups.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

fun <T : Any, V> lookupImpl(db: Db, property: KProperty1<T, V>, value: V, c: KClass<T>): List<T> =
  db.entities.filterIsInstance(c.java).filter { property.get(it) == value }
