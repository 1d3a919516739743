// Stand-in for the dock's API (fleet.dock.api): the paths the dock was started with and its local
// storage, both found in the coroutine context. The storage is kept in memory.
package fleet.dock.api

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DockPaths(private val paths: Map<DockPath<*>, Any>) : AbstractCoroutineContextElement(DockPaths) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getPath(key: DockPath<T>): T? = paths[key] as T?

  companion object Key : CoroutineContext.Key<DockPaths> {
    fun fromContext(context: CoroutineContext): DockPaths = checkNotNull(context[DockPaths]) { "No DockPaths in the context" }
  }
}

/** A ship's store; [global] is the store that all ships made with it share. */
class LocalStorage(global: LocalStorage? = null) : AbstractCoroutineContextElement(LocalStorage) {
  private val values = ConcurrentHashMap<LocalStorageKey, ByteArray>()
  val global: LocalStorage = global ?: this

  fun get(key: LocalStorageKey): ByteArray? = values[key]

  fun put(key: LocalStorageKey, value: ByteArray) {
    values[key] = value
  }

  fun remove(key: LocalStorageKey) {
    values.remove(key)
  }

  companion object Key : CoroutineContext.Key<LocalStorage> {
    fun fromContext(context: CoroutineContext): LocalStorage = checkNotNull(context[LocalStorage]) { "No LocalStorage in the context" }
  }
}
