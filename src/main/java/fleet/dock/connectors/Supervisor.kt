package fleet.dock.connectors

import fleet.dock.api.ShipType
import fleet.util.openmap.SerializedValue
import kotlinx.serialization.Serializable

/**
 * Problems that the supervisor is asked to handle instead of launching a ship.
 */
object LaunchShipProblems {
  const val expired = "expired"
}

/**
 * What a supervised ship opens: a directory, or the params it was saved with.
 */
sealed class SupervisorShipArgs {
  data class Dir(val directory: String) : SupervisorShipArgs()
  data class Params(val params: SerializedValue) : SupervisorShipArgs()
}

@Serializable
data class SupervisorShipParams(val recoverLayout: Boolean) {
  companion object {
    val type: ShipType = ShipType("SUPERVISOR")
  }
}

/**
 * Reported in a supervised ship's state, so that the ship is recovered through its supervisor.
 */
@Serializable
data class SupervisedShipParams(val supervisorBundle: String,
                                val supervisorKey: String,
                                val hostId: SerializedValue,
                                val shipParams: SerializedValue)
