/*
 * Plain JUnit tests, with no Robolectric, for three helpers from the unnamed package: a
 * single-element channel read, a delay, and ordering of timed runnables in a heap.
 */
package jp.gartenia.android.ad_blocker

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.internal.ThreadSafeHeap
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

import unnamed.TimedRunnable
import unnamed.channelSingleOrNull
import unnamed.delayLambda

class UnnamedTest {
    /**
     * The buffer of 10 lets offer succeed with no receiver waiting. close() lets the helper see
     * the end of the items.
     */
    private fun channelOf(vararg items: String) = Channel<String>(10).apply {
        items.forEach { offer(it) }
        close()
    }

    @Test
    fun channelSingleOrNullGivesTheOnlyElementElseNull() = runBlocking {
        assertEquals("a", channelSingleOrNull(channelOf("a")))
        assertNull(channelSingleOrNull(channelOf()))
        assertNull(channelSingleOrNull(channelOf("a", "b")))
    }

    @Test
    fun delayLambdaWaitsAndReturnsAtOnceForNoTime() = runBlocking {
        var start = System.nanoTime()
        delayLambda(100)
        // Checks for at least 100 ms by nanoTime. A negative delay must return in under 50 ms.
        assertTrue(System.nanoTime() - start >= 100_000_000)
        start = System.nanoTime()
        delayLambda(-5)
        assertTrue(System.nanoTime() - start < 50_000_000)
    }

    @Test
    fun timedRunnablesLeaveTheHeapByTimeThenSequenceAndRunTheirBlock() {
        val ran = mutableListOf<String>()
        val heap = ThreadSafeHeap<TimedRunnable>()
        // The constructor takes (runnable, sequence, time). "a" and "b" share time 5 and are
        // ordered by sequence 1 before 2; "c" at time 9 comes last.
        for ((name, sequence, time) in listOf(Triple("c", 1L, 9L), Triple("b", 2L, 5L), Triple("a", 1L, 5L))) {
            heap.addLast(TimedRunnable(Runnable { ran.add(name) }, sequence, time))
        }
        while (true) (heap.removeFirstOrNull() ?: break).run()
        assertEquals(listOf("a", "b", "c"), ran)
        val block = Runnable { }
        // toString shows only time and the runnable, not the sequence.
        assertEquals("TimedRunnable(time=7, run=$block)", TimedRunnable(block, 0L, 7L).toString())
    }
}
