/*
 * Tests the supervisor side of the dock connectors: recovering ships of each kind, showing welcome
 * screens, handing an expired descriptor to the supervisor, overriding the supervisor type,
 * launching supervised ships, and typed launches with withShip. Results are checked through the
 * scope's running ships and the recent-ships entries they leave.
 */
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.dock.api.ShipVersion
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.util.openmap.SerializedValue
import fleet.util.serialization.defaultJson
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.io.TempDir

class SupervisorTest {
  @TempDir
  lateinit var dir: Path
  private val scope = ShipScope(SupervisorShipParams.type)
  private val default = ShipDescriptor("default", ShipVersion("2.0"), null, emptyMap())
  private val stored = ShipDescriptor("stored", ShipVersion("1.0"), null, emptyMap())
  private val empty = TransientShipParameters.empty()

  /**
   * Recovers into the given scope with the stored descriptor, args pointing at the temp dir and
   * window 3, and default as the other descriptor. The helper awaits once; callers await the
   * result again to get the ship.
   */
  private suspend fun recover(id: String, type: ShipType, state: Map<String, String> = emptyMap(), scope: ShipScope = this.scope) =
    scope.recoverShip(ShipId(id), RecentShipInfo(type, ShipParams("""{"args":["$dir"]}"""), ShipState(state), stored),
                      empty.withWindowIdToReuse(3), SupervisorShipParams.type, default).await()

  /**
   * getValue throws if the ship left no recent entry.
   */
  private fun recent(id: String, scope: ShipScope = this.scope) = scope.recentShips.state.value.getValue(ShipId(id))

  @Test
  fun `recovers a supervised ship, the supervisor, an empty workspace and other ships`() = runBlocking {
    val supervised = SupervisedShipParams("bundle", "host", SerializedValue(JsonPrimitive("h")), SerializedValue(buildJsonObject { put("x", 1) }))
    val ship = recover("s", ShipType("ANY"), mapOf("supervisedShipParams" to defaultJson.encodeToString(SupervisedShipParams.serializer(), supervised))).await()
    assertEquals(ShipId("s"), ship.shipId)
    assertEquals(3L, ship.transient.windowIdToReuse)
    // The recent entry is rewritten with the supervisor key as its type and the inner ship params
    // as its JSON.
    assertEquals(ShipType("host") to """{"x":1}""", recent("s").let { it.shipType to it.shipParams.json })

    val fresh = ShipScope(SupervisorShipParams.type)
    // With empty state and nothing running, recovery shows a welcome screen on the supervisor and
    // does not launch e.
    val welcome = recover("e", LocalWorkspaceParams.type, scope = fresh).await() as SupervisorShip
    assertEquals(1, welcome.welcomeScreens.size)
    assertTrue(ShipId("e") !in fresh.ships.value)
    // The same recovery run again does launch e, as the next line checks.
    recover("e", LocalWorkspaceParams.type, scope = fresh)
    assertTrue(ShipId("e") in fresh.ships.value)

    val supervisorScope = ShipScope(SupervisorShipParams.type)
    recover("sup", SupervisorShipParams.type, scope = supervisorScope)
    // Recovering the supervisor type records the supervisor under SupervisorShipId with
    // recoverLayout true.
    assertEquals("""{"recoverLayout":true}""", recent(SupervisorShipId.id, supervisorScope).shipParams.json)

    recover("l", LocalWorkspaceParams.type, mapOf("locations" to """["$dir"]"""))
    // A local workspace is recovered with the default descriptor, while a custom type keeps the
    // stored one.
    assertEquals(default, recent("l").shipBundleDescriptor)
    recover("c", ShipType("CUSTOM"))
    assertEquals(stored, recent("c").shipBundleDescriptor)
  }

  @Test
  fun `the welcome screen gets its params as config`() = runBlocking {
    val params = WelcomeScreenParams(windowIdToReuse = 5)
    val supervisor = scope.launchWelcomeScreen(default, params).await() as SupervisorShip
    // The welcome screen receives its params as JSON under config, and the supervisor is recorded
    // with recoverLayout false.
    assertEquals(listOf(mapOf("config" to defaultJson.encodeToString(WelcomeScreenParams.serializer(), params))), supervisor.welcomeScreens)
    assertEquals("""{"recoverLayout":false}""", recent(SupervisorShipId.id).shipParams.json)
  }

  @Test
  fun `an expired descriptor is handed to the supervisor and shows no welcome screen`() = runBlocking {
    // This is the same past date that counts as expired in DescriptorTest.
    val expired = default.copy(meta = mapOf(KnownShipMeta.ExpirationDate to "1000"))
    val supervisor = scope.launchWelcomeScreen(expired).await() as SupervisorShip
    assertEquals(listOf(LaunchShipProblems.expired), supervisor.launchProblems)
    assertEquals(emptyList(), supervisor.welcomeScreens)
    // Not even the supervisor is left among the running ships.
    assertEquals(emptyMap(), scope.ships.value)
  }

  @Test
  fun `a supervisor type in the context overrides the built-in one`() = runBlocking {
    val other = ShipScope(ShipType("OTHER"))
    // The context element must be present while the supervisor launches for its type to apply.
    withContext(DockContextElement(SupervisorShipTypeKey, "OTHER")) { other.supervisorShip(default) }
    assertEquals(ShipType("OTHER"), other.ships.value.getValue(SupervisorShipId).shipType)
  }

  @Test
  fun `supervised ships get their directory or params, window and ship id`() = runBlocking {
    val hostId = SerializedValue(JsonPrimitive("h"))
    val byDir = scope.launchSupervisedShip("bundle", "host", default, hostId, shipArgs = SupervisorShipArgs.Dir(dir.toString()),
                                           shipId = ShipId("d"), windowId = 9).await().await()
    assertEquals(ShipId("d") to 9L, byDir.transient.shipId to byDir.transient.windowIdToReuse)
    // A Dir argument becomes the ship's single root.
    assertEquals(setOf(dir.toString()), byDir.state.value.roots.map { it.path }.toSet())
    val params = SerializedValue(buildJsonObject { put("p", true) })
    val byParams = scope.launchSupervisedShip("bundle", "host", default, hostId, shipArgs = SupervisorShipArgs.Params(params)).await().await()
    // A Params argument is recorded unchanged as the ship's params.
    assertEquals("""{"p":true}""", recent(byParams.shipId.id).shipParams.json)
  }

  @Test
  fun `typed launches encode their params and withShip shuts the ship down however the body ends`() = runBlocking {
    val params = FsdServerParams(port = 7)
    val encoded = defaultJson.encodeToString(FsdServerParams.serializer(), params)
    val handle = scope.launchShip(default, FsdServerParams.Type, FsdServerParams.serializer(), params, empty)
    // The typed launch stores the params as their serializer's JSON.
    assertEquals(encoded, recent(handle.await().shipId.id).shipParams.json)

    var seen: ShipParams? = null
    scope.withShip(default, FsdServerParams.Type, FsdServerParams.serializer(), params, empty, ShipId("w")) { id, shipParams, _ ->
      assertTrue(id in scope.ships.value)
      seen = shipParams
    }
    assertEquals(ShipParams(encoded), seen)
    assertTrue(ShipId("w") !in scope.ships.value)
    // The body's error propagates out of withShip, and the ship is still removed.
    assertFailsWith<IllegalStateException> {
      scope.withShip(default, FsdServerParams.Type, FsdServerParams.serializer(), params, empty, ShipId("f")) { _, _, _ -> error("boom") }
    }
    assertTrue(ShipId("f") !in scope.ships.value)
  }
}
