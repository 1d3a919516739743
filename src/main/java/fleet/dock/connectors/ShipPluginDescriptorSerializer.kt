/*
 * Converts dock API ship descriptors to and from the bundles plugin descriptor types, in both
 * directions. ShipPluginDescriptorSerializer hooks these conversions into DataSerializer, so a
 * ShipDescriptor is written and read in PluginDescriptor's serialized form. Layer maps are
 * converted entry by entry. Selectors, module paths, jar coordinates and signatures each go
 * through a small one-to-one helper. Some fields do not survive a round trip:
 * compatibleShipVersionRange always comes out null, and requiredBuiltInPlugins always comes out
 * empty.
 */
package fleet.dock.connectors

import fleet.bundles.Coordinates
import fleet.bundles.LayerSelector
import fleet.bundles.ModuleCoordinates
import fleet.bundles.PluginDescriptor
import fleet.bundles.PluginLayer
import fleet.bundles.PluginName
import fleet.bundles.PluginSignature
import fleet.bundles.PluginVersion
import fleet.dock.api.ShipCoordinates
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipJarFile
import fleet.dock.api.ShipLayerDescriptor
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipSignature
import fleet.dock.api.ShipVersion
import fleet.util.serialization.DataSerializer

class ShipPluginDescriptorSerializer : DataSerializer<ShipDescriptor, PluginDescriptor>(PluginDescriptor.serializer()) {
  override fun toData(value: ShipDescriptor): PluginDescriptor = value.toPluginDescriptor()
  override fun fromData(data: PluginDescriptor): ShipDescriptor = data.toShipDescriptor()
}

/**
 * The version text is re-parsed by PluginVersion.fromString, and meta is carried over unchanged.
 */
fun ShipDescriptor.toPluginDescriptor(): PluginDescriptor {
  return PluginDescriptor(
    name = PluginName(name),
    version = PluginVersion.fromString(version.version),
    compatibleShipVersionRange = null,
    signature = signature?.toPluginSignature(),
    meta = meta
  )
}
/**
 * The ship version is rebuilt from presentableText, so a round trip only keeps the version if
 * fromString accepts that text back.
 */
internal fun PluginDescriptor.toShipDescriptor(): ShipDescriptor {
  return ShipDescriptor(
    name = name.name,
    version = ShipVersion(version.presentableText),
    signature = signature?.toShipSignature(),
    meta = meta
  )
}

/**
 * The JvmName annotations are required because both extensions erase to the same JVM signature on
 * Map.
 */
@JvmName("toPluginLayers")
fun Map<ShipLayerSelector, ShipLayerDescriptor>.toPluginLayers(): Map<LayerSelector, PluginLayer> {
  // If two entries convert to equal selectors, toMap keeps the later one.
  return map { (selector, layer) ->
    (selector.toLayerSelector() to layer.toPluginLayer())
  }.toMap()
}

@JvmName("toShipLayers")
fun Map<LayerSelector, PluginLayer>.toShipLayers(): Map<ShipLayerSelector, ShipLayerDescriptor> {
  return map { (selector, layer) ->
    (selector.toShipLayerSelector() to layer.toShipLayerDescriptor())
  }.toMap()
}


fun ShipLayerSelector.toLayerSelector(): LayerSelector = LayerSelector(selector)
fun LayerSelector.toShipLayerSelector(): ShipLayerSelector = ShipLayerSelector(selector)

/**
 * Module paths are collected into a HashSet, so duplicate jar entries collapse into one.
 */
private fun PluginLayer.toShipLayerDescriptor(): ShipLayerDescriptor {
  return ShipLayerDescriptor(
    modulePath = modulePath.mapTo(HashSet()) { it.toShipJarFile() },
    modules = modules,
    requiredBuiltInPlugins = emptySet()
  )
}

private fun ShipLayerDescriptor.toPluginLayer(): PluginLayer {
  return PluginLayer(
    modulePath = modulePath.mapTo(HashSet()) { it.toModuleCoordinates() },
    modules = modules,
  )
}

private fun ModuleCoordinates.toShipJarFile() : ShipJarFile = ShipJarFile(
  coordinates = coordinates.toShipJarCoordinates(),
  serializedModuleDescriptor = serializedModuleDescriptor
)

private fun ShipJarFile.toModuleCoordinates() : ModuleCoordinates = ModuleCoordinates(
  coordinates = coordinates.toCoordinates(),
  serializedModuleDescriptor = serializedModuleDescriptor
)

/**
 * The when has no else branch, so it compiles only while Local and Remote are the only cases.
 */
private fun ShipCoordinates.toCoordinates() : Coordinates {
  return when (this) {
    is ShipCoordinates.Local -> Coordinates.Local(path)
    is ShipCoordinates.Remote -> Coordinates.Remote(url, hash)
  }
}

private fun Coordinates.toShipJarCoordinates() : ShipCoordinates {
  return when (this) {
    is Coordinates.Local -> ShipCoordinates.Local(path)
    is Coordinates.Remote -> ShipCoordinates.Remote(url, hash)
  }
}

/**
 * Signature bytes pass through as they are, with no checking in either direction.
 */
private fun PluginSignature.toShipSignature() : ShipSignature = ShipSignature(bytes)
private fun ShipSignature.toPluginSignature() : PluginSignature = PluginSignature(bytes)
