/*
 * Builds RegionSettings objects that expose the chosen region as a StateFlow and store changes.
 * Each variant reads its initial region once, and setRegionId stores the new value before pushing
 * it into the flow. Flows from separate calls are independent, so a change made through one object
 * is not seen by another.
 */
package fleet.dock.connectors.region

import fleet.reporting.shared.tracing.span
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.coroutineContext

fun RegionSettings(): RegionSettings = span("RegionSettings") {
  val state = MutableStateFlow(preferedRegion)

  object : RegionSettings {
    override val selectedRegionId = state.asStateFlow()
    override suspend fun setRegionId(region: String) {
      preferedRegion = region
      state.value = region
      RegionSettings.logger.info { "Preferred region set to [$region]" }
    }
  }
}

/**
 * Takes region settings from the coroutine context: first the selected region with its setter,
 * then a getter/setter pair, and otherwise falls back to the stored preferred region.
 */
suspend fun contextRegionSettingsOrFallback(): RegionSettings {
  val selectedRegionId = coroutineContext[SelectedRegionKey]?.value
  // A selected region without a setter in the context is ignored, and resolution falls through to
  // the getter/setter pair.
  if (selectedRegionId != null) {
    val setter = coroutineContext[RegionSetterKey]?.value
    if (setter != null) {
      return object : RegionSettings {
        override val selectedRegionId: StateFlow<String> = selectedRegionId
        override suspend fun setRegionId(region: String) {
          setter(region)
        }
      }
    }
  }
  val regionSettings = coroutineContext[RegionSettingsKey]?.value
  if (regionSettings != null) {
    val (getter, setter) = regionSettings
    // The getter is read only once here, so changes made outside this object's setter never reach
    // the flow.
    val flow = MutableStateFlow(getter())
    return object : RegionSettings {
      override val selectedRegionId = flow.asStateFlow()
      override suspend fun setRegionId(region: String) {
        setter(region)
        flow.value = region
      }
    }
  }
  val flow = MutableStateFlow(preferedRegion)
  return object : RegionSettings {
    override val selectedRegionId = flow.asStateFlow()
    override suspend fun setRegionId(region: String) {
      preferedRegion = region
      flow.value = region
    }
  }
}
