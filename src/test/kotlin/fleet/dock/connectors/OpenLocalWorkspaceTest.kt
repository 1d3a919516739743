/*
 * Tests how processOpenLocalWorkspaceRequest routes launcher requests: to a running ship whose
 * roots match, to a stopped ship recovered from the recent list, to the last focused ship or a
 * requested workspace, or to a new ship. It also tests how request arguments resolve to paths.
 * Every request goes through one helper that fixes the scope, the temp home and the types, so only
 * args, pwd and workspace id vary.
 */
package fleet.dock.connectors

import fleet.dock.api.DockPaths
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipVersion
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.OpenLocalWorkspaceResult.Type.New
import fleet.dock.connectors.OpenLocalWorkspaceResult.Type.Recent
import fleet.dock.connectors.OpenLocalWorkspaceResult.Type.Running
import fleet.util.serialization.defaultJson
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class OpenLocalWorkspaceTest {
  @TempDir
  lateinit var home: Path
  private val scope = ShipScope(SupervisorShipParams.type)
  private val descriptor = ShipDescriptor("ship", ShipVersion("1.0"), null, emptyMap())

  /**
   * Home is the temp directory, so "~" in args resolves inside it.
   */
  private suspend fun open(vararg args: String, pwd: String? = null, workspaceId: String? = null) =
    processOpenLocalWorkspaceRequest(scope, scope.recentShips, DockPaths(mapOf(CommonDockPathKeys.userHomePath to home.toString())),
                                     LocalWorkspaceParams(args = args.toList(), pwd = pwd, openInWorkspaceId = workspaceId),
                                     TransientShipParameters.empty(), descriptor, scope.focusTimes, LocalWorkspaceParams.type,
                                     SupervisorShipParams.type)

  private suspend fun OpenLocalWorkspaceResult.id() = handle.await().shipId

  private fun dir(name: String) = home.resolve(name).createDirectories()

  /**
   * Writes the file so that it exists, and returns its path as text.
   */
  private fun file(path: Path) = path.also { it.writeText("text") }.toString()

  @Test
  fun `opens the welcome screen, a new ship, the running ship again and a file under its root`() = runBlocking {
    val proj = dir("proj")
    val welcome = open()
    // An empty request with no ships is answered by the supervisor, reported as Running, which
    // shows one welcome screen.
    assertEquals(Running, welcome.type)
    assertEquals(1, (welcome.handle.await() as SupervisorShip).welcomeScreens.size)
    val new = open(proj.toString())
    assertEquals(New, new.type)
    // The absolute path, a path relative to pwd and the ~ form all reach the same running ship.
    for (again in listOf(open(proj.toString()), open("proj", pwd = home.toString()), open("~/proj"))) {
      assertEquals(Running to new.id(), again.type to again.id())
    }
    val a = file(proj.resolve("a.txt"))
    assertEquals(Running to new.id(), open(a).let { it.type to it.id() })
    assertEquals(setOf(a), new.handle.await().state.value.openFiles)
  }

  @Test
  fun `a stopped ship with the same directories or files is recovered, files by their original arguments`() = runBlocking {
    val notes = file(home.resolve("notes.txt"))
    val fileShip = open(notes)
    assertEquals(New, fileShip.type)
    fileShip.handle.shutdown()
    // The goto form with line and column still matches the stopped ship's file, and the request
    // keeps the argument as typed.
    val recovered = open("--goto=$notes:3:1")
    assertEquals(Recent to fileShip.id(), recovered.type to recovered.id())
    val (action, args) = recovered.handle.await().actions.last()
    assertEquals("openFiles", action)
    assertEquals(listOf("--goto=$notes:3:1"), defaultJson.decodeFromString(LocalWorkspaceParams.serializer(), args.getValue("request")).args)

    val proj = dir("proj").toString()
    val dirShip = open(proj)
    dirShip.handle.shutdown()
    assertEquals(Recent to dirShip.id(), open(proj).let { it.type to it.id() })
  }

  @Test
  fun `files open under a running root, else in the last focused ship, which an empty request focuses`() = runBlocking {
    val a = open(dir("a").toString())
    val b = open(dir("b").toString())
    // Reopening a focuses it, so a becomes the last focused ship.
    open(home.resolve("a").toString())
    val outside = file(home.resolve("outside.txt"))
    // A file under no root goes to the last focused ship, which is a.
    assertEquals(a.id(), open(outside).id())
    assertTrue(outside in a.handle.await().state.value.openFiles)
    // A file under b's root goes to b, whatever was focused last.
    assertEquals(b.id(), open(file(home.resolve("b/in-b.txt"))).id())
    val focused = open()
    // That open left b focused last, so the empty request lands on b.
    assertEquals(Running to b.id(), focused.type to focused.id())
  }

  @Test
  fun `the requested workspace takes the request`() = runBlocking {
    val workspace = scope.launchShip(descriptor, LocalWorkspaceParams.type, ShipParams("""{"workspaceId":"W"}"""), TransientShipParameters.empty(), ShipId("w"))
    open(dir("other").toString())
    // Opening other twice leaves it focused last, yet the requested workspace still wins.
    open(home.resolve("other").toString())
    assertEquals(ShipId("w"), open(file(home.resolve("x.txt")), workspaceId = "W").id())
    assertEquals("focus", workspace.await().actions.first().first)
    assertEquals(ShipId("w"), open(workspaceId = "W").id())
  }

  @Test
  fun `wait and ephemeral requests get a new ship`() = runBlocking {
    val proj = dir("proj").toString()
    val first = open(proj)
    val ephemeral = open("--ephemeral", proj)
    assertEquals(New, ephemeral.type)
    assertNotEquals(first.id(), ephemeral.id())
    assertTrue(ephemeral.handle.await().transient.isEphemeral())
    val waiting = open("--wait", proj)
    assertEquals(New, waiting.type)
    // The waiting ship gets only the openFiles action.
    assertEquals(listOf("openFiles"), waiting.handle.await().actions.map { it.first })
  }

  @Test
  fun `goto forms, the home directory and relative paths resolve`() = runBlocking {
    val request = LocalWorkspaceParams(args = listOf("--goto=src/a.kt:12:5", "--goto=a.kt:x", "~/b", "rel", "--flag", "rel"), pwd = "/work")
    assertEquals(listOf(OpenLocalWorkspacePath(kotlinx.io.files.Path("/work/src/a.kt"), "--goto=src/a.kt:12:5", 12, 5),
                        OpenLocalWorkspacePath(kotlinx.io.files.Path("/work/a.kt:x"), "--goto=a.kt:x", null, null),
                        OpenLocalWorkspacePath(kotlinx.io.files.Path("/home/u/b"), "~/b", null, null),
                        OpenLocalWorkspacePath(kotlinx.io.files.Path("/work/rel"), "rel", null, null)),
                 request.allPaths(DockPaths(mapOf(CommonDockPathKeys.userHomePath to "/home/u"))))
  }
}
