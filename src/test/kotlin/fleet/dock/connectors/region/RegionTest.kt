/*
 * Checks the region connector. The preferred region is kept in JVM user preferences.
 * contextRegionSettingsOrFallback chooses between a full RegionSettings in the context, a
 * getter/setter pair, or the stored preference. requireRegionUrlMapper demands a mapper from the
 * context. The tests share the stored preference, so the second test writes its own value first
 * and resets it to notSet at the end.
 */
package fleet.dock.connectors.region

import fleet.dock.api.DockContextElement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** The JVM's user preferences lie under target/ for these tests (see pom.xml). */
class RegionTest {
  @Test
  fun `the preferred region is stored, and notSet removes it`() {
    setPreferedRegion("eu")
    assertEquals("eu", getPreferedRegion())
    // Storing notSet's externalId clears the preference, and reading it back gives that same
    // externalId.
    setPreferedRegion(Regions.notSet.externalId)
    assertEquals(Regions.notSet.externalId, getPreferedRegion())
    val settings = RegionSettings()
    runBlocking { settings.setRegionId("us") }
    // Setting a region on a default RegionSettings updates both the stored preferedRegion and its
    // selectedRegionId flow.
    assertEquals("us" to "us", preferedRegion to settings.selectedRegionId.value)
  }

  @Test
  fun `context region settings take the selected region with its setter, then the pair, else the stored preference`() = runBlocking {
    setPreferedRegion("stored")
    val set = mutableListOf<String>()
    val selected = MutableStateFlow("selected")
    val full = regionsDockContext(object : RegionSettings {
      override val selectedRegionId = selected
      override suspend fun setRegionId(region: String) { set += "full:$region" }
    })
    val pair = DockContextElement(RegionSettingsKey, Pair<suspend () -> String, suspend (String) -> Unit>({ "paired" }, { set += "pair:$it" }))
    suspend fun pick(context: kotlin.coroutines.CoroutineContext) = withContext(context) {
      // pick reads the chosen settings' value and then calls its setter with "x", so the recorded
      // list shows which setter was picked.
      contextRegionSettingsOrFallback().let { settings -> settings.selectedRegionId.value.also { settings.setRegionId("x") } }
    }
    assertEquals("selected", pick(full))
    assertEquals("paired", pick(pair))
    // A selected-region flow alone does not win over the pair: with both present, "paired" is
    // still read.
    assertEquals("paired", pick(DockContextElement(SelectedRegionKey, selected) + pair))
    // The three picks record full:x, then pair:x twice, matching the order of the calls above.
    assertEquals(listOf("full:x", "pair:x", "pair:x"), set)
    // With nothing in the context, the value comes from the preference stored at the start.
    assertEquals("stored", withContext(kotlin.coroutines.EmptyCoroutineContext) { contextRegionSettingsOrFallback().selectedRegionId.value })
    setPreferedRegion(Regions.notSet.externalId)
  }

  @Test
  fun `a region url mapper is required from the context`() = runBlocking<Unit> {
    assertFailsWith<IllegalArgumentException> { requireRegionUrlMapper() }
    withContext(DockContextElement(RegionUrlMapperKey) { region: String -> "https://$region.example" }) {
      assertEquals("https://eu.example", requireRegionUrlMapper()("eu"))
    }
  }
}
