/*
 * Holds what is needed to launch a ship: its descriptor, serialized through a custom serializer,
 * plus a type, a parameter string and an id.
 */
package fleet.dock.connectors

import fleet.dock.api.ShipDescriptor
import kotlinx.serialization.Serializable

@Serializable
data class LaunchShipRequest(@Serializable(with = ShipPluginDescriptorSerializer::class) val descriptor: ShipDescriptor,
                             val shipType: String,
                             val shipParams: String,
                             val shipId: String)
