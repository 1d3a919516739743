/*
 * Serializable options for opening a welcome screen; every field has a default, so keys missing
 * from the input decode to null or false.
 */
package fleet.dock.connectors

import kotlinx.serialization.Serializable

@Serializable
data class WelcomeScreenParams(
  val skeleton: Skeleton? = null,
  val navigationParams: WelcomeScreenNavigationParams? = null,
  val windowIdToReuse: Long? = null,
  val forceNewWindow: Boolean = false,
  val openReason: LocalWorkspaceParams.ShipStartReason? = null,
) {
  companion object
}
