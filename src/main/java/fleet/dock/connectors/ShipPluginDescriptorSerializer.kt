package fleet.dock.connectors

import fleet.bundles.PluginDescriptor
import fleet.dock.api.ShipDescriptor
import fleet.util.serialization.DataSerializer

/**
 * Writes a ShipDescriptor in its PluginDescriptor form, so the encoded shape is whatever
 * PluginDescriptor serializes to.
 */
class ShipPluginDescriptorSerializer : DataSerializer<ShipDescriptor, PluginDescriptor>(PluginDescriptor.serializer()) {
  override fun toData(value: ShipDescriptor): PluginDescriptor = value.toPluginDescriptor()
  override fun fromData(data: PluginDescriptor): ShipDescriptor = data.toShipDescriptor()
}
