/*
 * Checks how the default ship descriptor is chosen between the bundled file and the copy in local
 * storage, when a descriptor counts as expired, how one is fetched from a lobby, and that
 * requests, descriptors and layers survive conversion and JSON round trips. The choice is tested
 * both with explicit arguments and with a coroutine context that carries the same inputs.
 */
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipCoordinates
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipJarFile
import fleet.dock.api.ShipLayerDescriptor
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipVersion
import fleet.dock.connectors.localStorage.putString
import fleet.net.HttpClientApi
import fleet.rpc.relay.LobbyServer
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.util.serialization.defaultJson
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.io.TempDir

class DescriptorTest {
  @TempDir
  lateinit var dir: Path
  /**
   * The two descriptors differ in dock api version, "1" and "2", and that decides whether the
   * stored one is accepted.
   */
  private val bundled = ShipDescriptor("bundled", ShipVersion("1.0"), null, mapOf(KnownShipMeta.DockApiVersion to "1"))
  private val stored = ShipDescriptor("stored", ShipVersion("2.0"), null, mapOf(KnownShipMeta.DockApiVersion to "2"))

  @Test
  fun `the stored descriptor is taken only with auto-update on and a matching dock api version`() {
    val file = dir.resolve("ship.json").apply { writeText(defaultJson.encodeToString(ShipPluginDescriptorSerializer(), bundled)) }
    val paths = DockPaths(mapOf(DockPathKeys.defaultShipDescriptorPath to file))
    val storage = LocalStorage()
    // Puts the stored descriptor where getDefaultShipDescriptor looks for it, alongside the
    // bundled file at the descriptor path.
    storage.global.putString(LOCAL_SHIP_DESCRIPTOR_KEY, defaultJson.encodeToString(ShipPluginDescriptorSerializer(), stored))
    // The stored descriptor wins only when the dock api version matches its own and auto-update is
    // on. Version 3, or auto-update off, both fall back to bundled.
    assertEquals(stored, getDefaultShipDescriptor(storage, "2", paths, true))
    assertEquals(bundled, getDefaultShipDescriptor(storage, "3", paths, true))
    assertEquals(bundled, getDefaultShipDescriptor(storage, "2", paths, false))
    val context = paths + storage + DockContextElement(DockApiVersion, "2")
    assertEquals(stored, getDefaultShipDescriptor(context + DockContextElement(ShipAutoUpdateEnabledKey, true)))
    // With no auto-update element, the context counts as auto-update off.
    assertEquals(bundled, getDefaultShipDescriptor(context))
    assertEquals("2", stored.requiredDockApiVersion)
  }

  @Test
  fun `a descriptor expires at its expiration date, and never without one`() {
    fun expiring(date: String?) = bundled.copy(meta = listOfNotNull(date?.let { KnownShipMeta.ExpirationDate to it }).toMap()).isExpired
    assertTrue(expiring("1000"))
    assertFalse(expiring("${Long.MAX_VALUE}"))
    // A date that does not parse as a number never expires.
    assertFalse(expiring("soon"))
    assertFalse(expiring(null))
  }

  @Test
  fun `the lobby gives a published descriptor, null without a session, and fails without a descriptor`() = runBlocking<Unit> {
    LobbyServer().use { lobby ->
      lobby.publish(JWKThumbprint("with"), buildJsonObject {
        put("shipBundleDescriptor", defaultJson.encodeToJsonElement(ShipPluginDescriptorSerializer(), bundled))
      })
      lobby.publish(JWKThumbprint("without"), JsonObject(emptyMap()))
      val api = HttpClientApi()
      assertEquals(bundled, api.shipDescriptorFromLobby(JWKThumbprint("with"), lobby.address))
      // An unknown thumbprint gives null, while a session published without shipBundleDescriptor
      // throws.
      assertNull(api.shipDescriptorFromLobby(JWKThumbprint("none"), lobby.address))
      assertFailsWith<IllegalArgumentException> { api.shipDescriptorFromLobby(JWKThumbprint("without"), lobby.address) }
    }
  }

  @Test
  fun `descriptors and layers convert both ways`() {
    val request = LaunchShipRequest(bundled, "LOCAL", "{}", "id")
    assertEquals(request, defaultJson.decodeFromString(LaunchShipRequest.serializer(), defaultJson.encodeToString(LaunchShipRequest.serializer(), request)))
    // Converting bundled to a plugin descriptor gives no compatible version range.
    assertNull(bundled.toPluginDescriptor().compatibleShipVersionRange)
    assertEquals(bundled, bundled.toPluginDescriptor().toShipDescriptor())
    // One local and one remote jar, so both coordinate kinds go through the conversion.
    val jars = setOf(ShipJarFile(ShipCoordinates.Local("/a.jar"), null), ShipJarFile(ShipCoordinates.Remote("https://host/b.jar", "h"), "m"))
    val layers = mapOf(ShipLayerSelector("frontend") to ShipLayerDescriptor(jars, listOf("m"), setOf("plugin")))
    // PluginLayer has no required built-in plugins, so they are lost on the way back.
    assertEquals(mapOf(ShipLayerSelector("frontend") to ShipLayerDescriptor(jars, listOf("m"), emptySet())), layers.toPluginLayers().toShipLayers())
  }
}
