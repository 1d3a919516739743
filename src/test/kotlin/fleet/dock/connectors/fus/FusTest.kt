/*
 * Checks the usage-statistics connector: reportingEnabled reads its flag from a context element,
 * FusApiKind builds config URLs, LifecycleReports.timeMeasured reports elapsed time, and the event
 * groups register their events and fields. Each test stands alone. The timing test runs under
 * runBlocking, so the coroutine launched in the measured body is a real child that must finish
 * first.
 */
package fleet.dock.connectors.fus

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.IdMapReports
import fleet.dock.connectors.LifecycleReports
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FusTest {
  @Test
  fun `reporting is enabled only by the context element, which must be there`() {
    // With no element in the context, the lookup fails with IllegalStateException rather than
    // falling back to a default.
    assertFailsWith<IllegalStateException> { reportingEnabled(EmptyCoroutineContext) }
    // The element's value is returned as is: false gives false.
    assertEquals(false, reportingEnabled(DockContextElement(ReportingEnabled, false)))
  }

  @Test
  fun `config urls take the product code, but Map always takes MAP`() {
    val base = "https://resources.jetbrains.com/storage/fus/config/v4"
    // Main puts the product code under the FLT folder, so FL gives FLT/FL.json.
    assertEquals("$base/FLT/FL.json", FusApiKind.Main.url(ProductCode("FL")))
    assertEquals("$base/test/FLT_LLMC/FL.json", FusApiKind.Ai.testUrl(ProductCode("FL")))
    // Map ignores the product code: FL still gives MAP.json.
    assertEquals("$base/FLT/MAP.json", FusApiKind.Map.url(ProductCode("FL")))
  }

  @Test
  fun `the measured time covers the body's children and is reported when the body throws`() = runBlocking {
    var reported = -1L
    // The body only launches a child that delays 30 ms, so a report of at least 30 shows the
    // measurement waits for children, not just the body's return.
    LifecycleReports.timeMeasured({ launch { delay(30) } }) { reported = it }
    assertTrue(reported >= 30)
    // Resetting to -1 lets the check after the throw prove that a report was made on the failing
    // path.
    reported = -1L
    assertFailsWith<IllegalStateException> { LifecycleReports.timeMeasured({ error("failed") }) { reported = it } }
    assertTrue(reported >= 0)
  }

  @Test
  fun `the event groups hold their events and fields`() {
    val pair = IdMapReports.Report
    assertEquals(listOf(pair), IdMapReports.EventGroup.events)
    assertEquals(listOf("machine_id_flt", "machine_id_fus"), pair.fields.map { it.name })
    assertEquals(listOf("app.opened" to listOf("type", "total_duration_ms"), "app.closed" to listOf("total_duration_ms")),
                 LifecycleReports.EventGroup.events.map { event -> event.eventId to event.fields.map { it.name } })
    // The group's id and version are pinned, so a version bump in the group must be matched here.
    assertEquals("fleet.lifecycle" to 9, LifecycleReports.EventGroup.let { it.id to it.version })
  }
}
