package fleet.dock.connectors.localStorage

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.reporting.shared.tracing.span

/**
 * Put [String] into this [LocalStorage].
 */
fun LocalStorage.putString(key: LocalStorageKey, s: String) {
  // Stored as UTF-8 bytes, the charset getString decodes with.
  put(key, s.encodeToByteArray())
}

/**
 * Get [String] from this [LocalStorage].
 *
 * @return Null if there is no value for this key.
 */
fun LocalStorage.getString(key: LocalStorageKey): String? = get(key)?.let {
  // Malformed bytes become replacement characters instead of throwing.
  span("localStorage.decode") {
    it.decodeToString()
  }
}
