/*
 * Pins the JSON form of the connector messages: the type tag of each sealed variant, key names
 * that differ from property names, and the defaults used when fields are missing.
 */
package fleet.dock.connectors

import fleet.dock.connectors.fus.FusClientData
import fleet.util.serialization.defaultJson
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

class MessagesTest {
  private fun <T> decode(serializer: KSerializer<T>, json: String): T = defaultJson.decodeFromString(serializer, json)

  private fun <T> roundTrip(serializer: KSerializer<T>, value: T): String =
    defaultJson.encodeToString(serializer, value).also { assertEquals(value, decode(serializer, it)) }

  @Test
  fun `messages carry their type tags and key names, and decode with the defaults they promise`() {
    val lobby = decode(ConnectToRemoteWorkspace.serializer(), """{"type":"Lobby","sessionThumbprint":"t","workspaceId":"w","isAdHoc":true}""")
    assertEquals(ConnectToRemoteWorkspace.Lobby(sessionThumbprint = "t", workspaceId = "w", isAdHoc = true), lobby)
    assertTrue(""""type":"Direct"""" in roundTrip(ConnectToRemoteWorkspace.serializer(), ConnectToRemoteWorkspace.Direct("h", 1, "s", workspaceId = "w", isAdHoc = false)))
    // A Lobby message without workspaceId fails to decode, so that field has no default.
    assertFailsWith<SerializationException> { decode(ConnectToRemoteWorkspace.serializer(), """{"type":"Lobby","sessionThumbprint":"t","isAdHoc":true}""") }
    assertTrue(""""type":"WorkspaceOptions"""" in roundTrip(WorkspaceServerParams.serializer(), WorkspaceServerParams.WorkspaceOptions("{}")))
    assertEquals(WorkspaceServerParams.WorkspaceArgs(args = listOf("--workspaceUid=u")),
                 decode(WorkspaceServerParams.serializer(), """{"type":"WorkspaceArgs","args":["--workspaceUid=u"]}"""))
    // An empty object decodes to host "localhost" and port 0.
    assertEquals(FsdServerParams("localhost", 0), decode(FsdServerParams.serializer(), "{}"))
    assertEquals(PostInstallationType.Required, decode(PostInstall.serializer(), "{}").type)
    // The JSON key "paths" fills the args property.
    assertEquals(listOf("a"), decode(LocalWorkspaceParams.serializer(), """{"paths":["a"]}""").args)
    assertEquals(WelcomeScreenParams(), decode(WelcomeScreenParams.serializer(), "{}"))
    roundTrip(WelcomeScreenParams.serializer(), WelcomeScreenParams(navigationParams = WelcomeScreenNavigationParams(WelcomeScreenItemKey("recent"))))
    roundTrip(RunningShipInfoSerializable.serializer(), RunningShipInfoSerializable("id", "LOCAL", "{}", ShipStateSerializable(mapOf("a" to "b"))))
    // Without a state field, the running ship info does not decode.
    assertFailsWith<SerializationException> { decode(RunningShipInfoSerializable.serializer(), """{"shipId":"i","shipType":"t","shipParams":"p"}""") }
    // The char 'l' is written as a one-letter string, and the map goes under creation_dates.
    assertEquals("""{"os":"l","creation_dates":{"a":"1"}}""", roundTrip(FusClientData.serializer(), FusClientData('l', mapOf("a" to "1"))))
  }
}
