package fleet.dock.connectors.region

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes the region id as a StateFlow, so readers always see a current value.
 */
interface RegionSettings {
  /**
   * A region-specific external code for the selected region.
   */
  val selectedRegionId: StateFlow<String>

  /**
   * Set the selected region.
   *
   * @param region value to selected region Id
   */
  suspend fun setRegionId(region: String)

  companion object {
    internal val logger: KLogger = KLoggers.logger(RegionSettings::class)
  }
}
