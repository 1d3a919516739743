/*
 * Reads and writes the preferred region code under a single preferences key, wrapping each access
 * in a tracing span.
 */
package fleet.dock.connectors.region

import fleet.reporting.shared.tracing.span

private const val REGION_CODE_KEY = "JetBrains.region.code"

fun getPreferedRegion(): String = span("getPreferedRegion") {
  getPreferencesValue(REGION_CODE_KEY)
}

fun setPreferedRegion(regionExternalId: String): Unit =
  span("setPreferedRegion") {
    // Choosing the not-set region deletes the stored key instead of saving its id.
    if (regionExternalId == Regions.notSet.externalId) {
      removePreferences(REGION_CODE_KEY)
    }
    else {
      putPreferencesValue(REGION_CODE_KEY, regionExternalId)
    }
  }
