// Stand-in for the dock's API (fleet.dock.api): the plain values that the dock hands to ships and
// that ships report back. The dock itself is not part of this project.
package fleet.dock.api

import kotlin.coroutines.CoroutineContext

data class ShipType(val id: String)

data class ShipId(val id: String)

data class ShipParams(val json: String)

data class ShipState(val data: Map<String, String>)

data class TransientShipParameters(val map: Map<String, Any?>) {
  companion object
}

data class DockPath<T>(val name: String)

/** A value the dock puts into the coroutine context under [key]. */
class DockContextElement<T>(override val key: Key<T>, val value: T) : CoroutineContext.Element {
  data class Key<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>>
}

data class LocalStorageKey(val name: String, val version: String)

class LocalStorageState(val key: Key, val data: kotlinx.coroutines.flow.MutableStateFlow<String?>) {
  data class Key(val key: LocalStorageKey)
}

sealed class OpenSupervisorShip {
  data class Dir(val directory: String) : OpenSupervisorShip()
  data class Params(val json: String) : OpenSupervisorShip()
}

data class SupervisorHostInfo(val key: String, val bundle: String, val hostId: String, val hostParams: String?)

data class RunningShipInfo(val shipType: ShipType, val handle: ShipHandle)

data class RecentShipInfo(val shipType: ShipType, val shipParams: ShipParams, val shipState: ShipState, val shipBundleDescriptor: ShipDescriptor?)

data class ShipDescriptor(val name: String, val version: ShipVersion, val signature: ShipSignature?, val meta: Map<String, String>)

data class ShipVersion(val version: String)

class ShipSignature(val bytes: ByteArray)

data class ShipLayerSelector(val selector: String)

data class ShipLayerDescriptor(val modulePath: Set<ShipJarFile>, val modules: List<String>, val requiredBuiltInPlugins: Set<String>)

data class ShipJarFile(val coordinates: ShipCoordinates, val serializedModuleDescriptor: String?)

sealed class ShipCoordinates {
  data class Local(val path: String) : ShipCoordinates()
  data class Remote(val url: String, val hash: String) : ShipCoordinates()
}
