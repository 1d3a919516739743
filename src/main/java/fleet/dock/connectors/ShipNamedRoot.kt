/*
 * Serializable pair of a root's name and its path.
 */
package fleet.dock.connectors

import kotlinx.serialization.Serializable

@Serializable
data class ShipNamedRoot(val name: String, val path: String)
