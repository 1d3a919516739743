/*
 * Tests how a ship's reported state, a string map, is read into typed properties, with fallbacks
 * for missing or malformed values. It also tests finding and focusing a workspace's ships in a
 * scope, and the builders and readers of transient launch parameters.
 */
package fleet.dock.connectors

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.ShipVersion
import fleet.dock.api.TransientShipParameters
import fleet.util.UID
import fleet.util.openmap.SerializedValue
import fleet.util.serialization.defaultJson
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive

class ShipStateTest {
  @Test
  fun `a ship's reported state reads back`() {
    val supervised = SupervisedShipParams("bundle", "key", SerializedValue(JsonPrimitive(1)), SerializedValue(JsonPrimitive("p")))
    // Every key is present, so each property reads its own value. Locations is included to show
    // that it is ignored when namedRoots parses.
    val state = ShipState(mapOf(
      "namedRoots" to """[{"name":"n","path":"/p"}]""", "locations" to """["/ignored"]""", "openFiles" to """["/f"]""",
      "scratchNames" to """["s"]""", NotPersistentKey to "true", "workspaceId" to "w", "workspaceHost" to "h",
      "workspacePort" to "12", "workspaceSecret" to "x", "isHosted" to "false", "hiddenFromSystemDock" to "false",
      "creationTime" to "1", "lastLoadedTime" to "2",
      "supervisedShipParams" to defaultJson.encodeToString(SupervisedShipParams.serializer(), supervised)))
    assertEquals(setOf(ShipNamedRoot("n", "/p")), state.roots)
    assertEquals(setOf("/f") to setOf("s"), state.openFiles to state.scratchNames)
    // The port string "12" reads back as the number 12.
    assertEquals(listOf("w", "h", 12, "x"), listOf(state.workspaceId, state.workspaceHost, state.workspacePort, state.workspaceSecret))
    // NotPersistentKey set to "true" makes the ship not persistent.
    assertEquals(listOf(false, false, true), listOf(state.isPersistent, state.isHosted, state.hiddenFromSystemDock))
    assertEquals(1L to 2L, state.creationTime to state.lastLoadedTime)
    assertEquals(supervised, state.supervisedShipParams)
  }

  @Test
  fun `roots fall back to locations named on the ship's OS, and missing or odd values read as defaults`() {
    // namedRoots "[" is malformed, so roots come from locations. Each is named by its last
    // segment, split with the ship's OS separator: C:\work\proj gives proj.
    assertEquals(setOf(ShipNamedRoot("proj", "C:\\work\\proj")), ShipState(mapOf("os" to "windows", "namedRoots" to "[", "locations" to """["C:\\work\\proj"]""")).roots)
    assertEquals(setOf(ShipNamedRoot("proj", "/home/u/proj")), ShipState(mapOf("os" to "linux", "locations" to """["/home/u/proj"]""")).roots)
    // Malformed locations leave no roots.
    assertEquals(emptySet(), ShipState(mapOf("locations" to "not json")).roots)
    // A non-numeric port and incomplete supervised params both read as null, and "yes" does not
    // mark the ship as not persistent.
    val odd = ShipState(mapOf("workspacePort" to "http", NotPersistentKey to "yes", "supervisedShipParams" to "{}"))
    assertNull(odd.workspacePort)
    assertNull(odd.supervisedShipParams)
    assertTrue(odd.isPersistent)
    val empty = ShipState(emptyMap())
    // With no keys, a ship counts as hosted and not hidden.
    assertEquals(listOf(true, false), listOf(empty.isHosted, empty.hiddenFromSystemDock))
    assertEquals(emptySet(), empty.openFiles + empty.scratchNames + empty.roots.map { it.path })
  }

  @Test
  fun `a workspace's ships are found, its frontend awaited and focused`() = runBlocking {
    val scope = ShipScope(SupervisorShipParams.type)
    val descriptor = ShipDescriptor("ship", ShipVersion("1.0"), null, emptyMap())
    val workspace = UID.random()
    fun launch(id: String, type: fleet.dock.api.ShipType, params: String) =
      scope.launchShip(descriptor, type, ShipParams(params), TransientShipParameters.empty(), ShipId(id))
    launch("server", WorkspaceServerParams.type, """{"workspaceId":"${workspace.id}"}""")
    launch("frontend", ConnectToRemoteWorkspace.type, defaultJson.encodeToString(ConnectToRemoteWorkspace.serializer(),
      ConnectToRemoteWorkspace.Direct("host", 1, "secret", workspaceId = workspace.id, isAdHoc = false)))
    launch("other", ConnectToRemoteWorkspace.type, """{"workspaceId":"other"}""")
    // Ships are found by workspace id across both ship types; the ship with another id is left
    // out.
    assertEquals(setOf(ShipId("server"), ShipId("frontend")), scope.findShips(workspace).keys)
    val frontend = scope.awaitFrontend(workspace)!!
    assertEquals(ShipId("frontend"), frontend.shipId)
    // An unknown workspace gives null.
    assertNull(scope.awaitFrontend(UID.random()))
    frontend.focus()
    // Focusing records a focus action on the ship.
    assertEquals(listOf("focus"), frontend.actions.map { it.first })
  }

  @Test
  fun `transient launch parameters read back what was set, and nothing from empty`() {
    // Each with-call adds one value, and chaining keeps the earlier ones.
    val params = TransientShipParameters.empty().withArgs(listOf("a")).withPostInstall(PostInstall()).withWindowIdToReuse(4)
      .withStartReason(LocalWorkspaceParams.ShipStartReason.Restore).withEphemeral()
    assertEquals(listOf("a"), params.args)
    assertEquals(PostInstallationType.Required, params.postInstall?.type)
    assertEquals(4L to LocalWorkspaceParams.ShipStartReason.Restore, params.windowIdToReuse to params.startReason)
    assertTrue(params.isEphemeral())
    val empty = TransientShipParameters.empty()
    assertEquals(listOf(null, null, null, null), listOf(empty.postInstall, empty.windowIdToReuse, empty.startReason, empty.shipId))
    // Null args read back as an empty list, not null.
    assertEquals(emptyList(), empty.withArgs(null).args)
    assertFalse(empty.isEphemeral())
    assertNull(empty.withPostInstall(null).postInstall)
  }
}
