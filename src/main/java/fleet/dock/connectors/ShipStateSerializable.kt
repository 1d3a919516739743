/*
 * Serializable wrapper for a ship's state as a string-to-string map.
 */
package fleet.dock.connectors

import kotlinx.serialization.Serializable

@Serializable
data class ShipStateSerializable(val data: Map<String, String>)
