// Stand-in for the launcher's plugin descriptor model (fleet.bundles): plain serializable values.
package fleet.bundles

import kotlinx.serialization.Serializable

@Serializable
data class PluginDescriptor(
  val name: PluginName,
  val version: PluginVersion,
  val compatibleShipVersionRange: String? = null,
  val signature: PluginSignature? = null,
  val meta: Map<String, String> = emptyMap(),
)

@Serializable
@JvmInline
value class PluginName(val name: String)

@Serializable
@JvmInline
value class PluginVersion(val presentableText: String) {
  companion object {
    fun fromString(text: String): PluginVersion = PluginVersion(text)
  }
}

@Serializable
class PluginSignature(val bytes: ByteArray)

@Serializable
data class PluginLayer(val modulePath: Set<ModuleCoordinates>, val modules: List<String>)

@Serializable
@JvmInline
value class LayerSelector(val selector: String)

@Serializable
data class ModuleCoordinates(val coordinates: Coordinates, val serializedModuleDescriptor: String? = null)

@Serializable
sealed class Coordinates {
  @Serializable
  data class Local(val path: String) : Coordinates()

  @Serializable
  data class Remote(val url: String, val hash: String) : Coordinates()
}
