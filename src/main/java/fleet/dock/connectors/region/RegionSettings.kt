/*
 * Defines a region-settings contract and turns one RegionSettings into coroutine context elements
 * under typed keys. regionsDockContext puts the same setter under two keys, beside the
 * selected-region flow. requireRegionUrlMapper reads a URL-mapping function from the caller's
 * coroutine context; regionsDockContext does not add that element, so it has to be supplied some
 * other way.
 */
package fleet.dock.connectors.region

import fleet.dock.api.DockContextElement
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.StateFlow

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

val RegionUrlMapperKey = DockContextElement.Key<suspend (String) -> String>("region.mapper")

val RegionSettingsKey = DockContextElement.Key<Pair<suspend () -> String, suspend (String) -> Unit>>("region.settings")

val SelectedRegionKey = DockContextElement.Key<StateFlow<String>>("region.selected-region")

val RegionSetterKey = DockContextElement.Key<suspend (String) -> Unit>("region.setter")

/**
 * Throws IllegalArgumentException when the current coroutine's context has no mapper element.
 */
suspend fun requireRegionUrlMapper(): suspend (String) -> String =
  (coroutineContext[RegionUrlMapperKey]
   ?: throw IllegalArgumentException("No RegionUrlMapperKey on coroutineContext")).value

fun regionsDockContext(regionSettings: RegionSettings): CoroutineContext {
  // Reads the flow's value on every call, so callers get the selection current at that moment.
  val getter: suspend () -> String = { regionSettings.selectedRegionId.value }
  val setter: suspend (String) -> Unit = regionSettings::setRegionId

  return DockContextElement(RegionSettingsKey, getter to setter) +
         DockContextElement(RegionSetterKey, setter) +
         DockContextElement(SelectedRegionKey, regionSettings.selectedRegionId)
}
