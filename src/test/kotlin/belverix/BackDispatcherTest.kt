/*
 * Checks how BackDispatcher counts reporters. The constructor's first function takes the dispatch
 * as a Runnable, which the test queues and runs by hand, and the second counts reports. A report
 * is queued only when the count falls to zero, and the queued report does nothing if a reporter
 * was added again before it runs.
 */
package belverix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackDispatcherTest {
    private val queued = ArrayDeque<Runnable>()
    private var reports = 0
    private val dispatcher = BackDispatcher({ queued.add(it) }) { reports++ }

    @Test
    fun reportsOnceWhenTheLastReporterIsRemoved() {
        var heard = 0
        dispatcher.addOnReportDrawnListener { heard++ }
        dispatcher.addReporter()
        dispatcher.addReporter()
        dispatcher.removeReporter()
        assertTrue(queued.isEmpty())
        dispatcher.removeReporter()
        assertEquals(1, queued.size)
        queued.removeFirst().run()
        assertEquals(1, reports)
        assertEquals(1, heard)
        assertTrue(dispatcher.isFullyDrawn())

        // Once fully drawn, a new reporter queues nothing, and a listener added afterwards is
        // called at once, so late ends at 1 while reports and heard stay at 1.
        dispatcher.addReporter()
        dispatcher.removeReporter()
        assertTrue(queued.isEmpty())
        var late = 0
        dispatcher.addOnReportDrawnListener { late++ }
        assertEquals(listOf(1, 1, 1), listOf(reports, heard, late))
    }

    @Test
    fun aReporterAddedBeforeTheDispatchRunsHoldsItBack() {
        dispatcher.addReporter()
        dispatcher.removeReporter()
        dispatcher.addReporter()
        queued.removeFirst().run()
        assertEquals(0, reports)
        assertFalse(dispatcher.isFullyDrawn())
        dispatcher.removeReporter()
        assertEquals(1, queued.size)
        queued.removeFirst().run()
        assertEquals(1, reports)
    }
}
