/*
 * Serializable snapshot of a running ship, with string fields and a nullable shipState.
 */
package fleet.dock.connectors

import kotlinx.serialization.Serializable

@Serializable
data class RunningShipInfoSerializable(
  val shipId: String,
  val shipType: String,
  val shipParams: String,
  val shipState: ShipStateSerializable?
)
