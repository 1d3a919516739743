/*
 * Tests the storage and settings helpers: string storage, state flows written through to a storage
 * key, typed updates of a string flow, reading settings.json, and the path and ship-type getters
 * that read a context. Each test gets a fresh storage, because JUnit builds a new instance for
 * each test.
 */
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.LocalStorageState
import fleet.dock.api.ShipType
import fleet.dock.connectors.localStorage.getString
import fleet.dock.connectors.localStorage.putString
import java.nio.file.Path
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.io.TempDir

class LocalTest {
  @TempDir
  lateinit var dir: Path
  private val storage = LocalStorage()
  private val key = LocalStorageKey("k", "1")

  @Test
  fun `strings are kept in local storage`() {
    assertNull(storage.getString(key))
    // Non-ASCII text checks that the UTF-8 encoding and decoding agree.
    storage.putString(key, "ünïcode")
    assertEquals("ünïcode", storage.getString(key))
  }

  @Test
  fun `state is written through, null removes the key and the last value sticks`() = runBlocking {
    storage.withState(LocalStorageState.Key(key)) { state ->
      state.data.value = "a"
      // The read after one yield shows that the write reaches storage while the block is still
      // running.
      yield()
      assertEquals("a", storage.getString(key))
      state.data.value = "b"
    }
    // No yield follows "b", yet it is stored once the block returns.
    assertEquals("b", storage.getString(key))
    storage.withState(LocalStorageState.Key(key)) { it.data.value = null }
    assertNull(storage.getString(key))
  }

  @Test
  fun `a state update decodes the old value, or null when it is missing or malformed`() {
    val flow = MutableStateFlow<String?>(null)
    // Each update decodes the current string as an Int (null when absent) and stores the result
    // encoded: null gives "1", then 1 gives "2".
    flow.update(Int.serializer()) { (it ?: 0) + 1 }
    flow.update(Int.serializer()) { (it ?: 0) + 1 }
    assertEquals("2", flow.value)
    flow.value = "x"
    // The malformed "x" decodes as null, so the fallback 10 applies: 10 + 1 stores "11".
    flow.update(Int.serializer()) { (it ?: 10) + 1 }
    assertEquals("11", flow.value)
  }

  @Test
  fun `settings are read from settings json, empty when missing, blank or malformed, and only malformed warns`() = runBlocking {
    val warnings = mutableListOf<LogRecord>()
    val logger = Logger.getLogger(LocalSettings::class.java.name)
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { warnings += record }
      override fun flush() {}
      override fun close() {}
    }
    // A handler on the settings logger captures warnings. The finally removes it, because the
    // logger is shared by name across the JVM.
    logger.addHandler(handler)
    try {
      val paths = DockPaths(mapOf(CommonDockPathKeys.configPath to dir.toString()))
      val file = dir.resolve("settings.json")
      // With no settings.json yet, the result is an empty map and no warning is logged.
      assertEquals(emptyMap(), readLocalSettings(paths).map)
      file.writeText(" \n")
      assertEquals(emptyMap(), readLocalSettings(paths).map)
      assertEquals(emptyList(), warnings)
      file.writeText("""{"a": 1, "b": {"c": "d"}}""")
      val settings = readLocalSettings(paths)
      assertEquals(buildJsonObject { put("c", "d") }, settings.readLocalSetting("b"))
      assertEquals(JsonPrimitive(1), settings.readLocalSetting("a"))
      assertNull(settings.readLocalSetting("missing"))
      // Only this malformed file adds a warning, so there is one in total.
      file.writeText("{")
      assertEquals(emptyMap(), readLocalSettings(paths).map)
      assertEquals(1, warnings.size)
    }
    finally {
      logger.removeHandler(handler)
    }
  }

  @Test
  fun `paths and ship types come from the context`() {
    val launcher = dir.resolve("launcher")
    val context = DockPaths(mapOf(CommonDockPathKeys.configPath to "/config", CommonDockPathKeys.logsPath to "/logs",
                                  CommonDockPathKeys.cachesPath to "/caches", CommonDockPathKeys.userHomePath to "/home",
                                  DockPathKeys.LauncherPath to launcher))
    assertEquals(listOf("/config", "/logs", "/caches", "/home"),
                 listOf(getAppConfigPath(context), getAppLogsPath(context), getAppCachesPath(context), getUserHomePath(context)))
    assertEquals(launcher, getLauncherPath(context))
    // A path key missing from DockPaths reads as null.
    assertNull(getAppConfigPath(DockPaths(emptyMap())))
    // With no type elements in the context, the built-in supervisor and local workspace types
    // apply.
    assertEquals(SupervisorShipParams.type to LocalWorkspaceParams.type, context.SupervisorShipType to context.DefaultShipType)
    // String elements override them and come back wrapped as ShipType.
    val typed = context + DockContextElement(SupervisorShipTypeKey, "S") + DockContextElement(DefaultShipTypeKey, "D")
    assertEquals(ShipType("S") to ShipType("D"), typed.SupervisorShipType to typed.DefaultShipType)
  }
}
