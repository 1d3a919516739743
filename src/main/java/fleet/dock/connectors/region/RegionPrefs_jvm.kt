/*
 * Backs the preferred region with the Java preferences user root. A read with no stored key gives
 * the notSet id.
 */
package fleet.dock.connectors.region

import java.util.prefs.Preferences

/**
 * The stored preferred region; [Regions.notSet]'s id while none is stored.
 */
var preferedRegion: String
  get() = getPreferedRegion()
  set(value) = setPreferedRegion(value)

private val preferences: Preferences
  get() = Preferences.userRoot()

internal fun getPreferencesValue(key: String): String = preferences.get(key, Regions.notSet.externalId)

internal fun putPreferencesValue(key: String, value: String) {
  preferences.put(key, value)
  // Flushing right away pushes the change to the backing store before returning.
  preferences.flush()
}

internal fun removePreferences(key: String) {
  preferences.remove(key)
  preferences.flush()
}
