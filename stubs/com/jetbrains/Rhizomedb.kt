// Stand-in for the host's entity database: one in-memory store of entities.
package com.jetbrains.rhizomedb

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlinx.coroutines.flow.MutableStateFlow

class Db {
  val entities = mutableListOf<Any>()
  /** Counts changes: each change and each document edit takes the next value. */
  val version = MutableStateFlow(0L)
}

class DbContext(val impl: Db) {
  companion object {
    var threadBound = DbContext(Db())
  }
}

fun <T : Any> byEntityType(c: KClass<T>): List<T> = DbContext.threadBound.impl.entities.filterIsInstance(c.java)

inline fun <reified T : Any, V> lookupOne(property: KProperty1<T, V>, value: V): T? =
  byEntityType(T::class).firstOrNull { property.get(it) == value }
