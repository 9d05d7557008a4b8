/*
 * Wraps a Runnable as a ThreadSafeHeap node, so a heap can order tasks by time and then by
 * sequence. The heap itself sets heap and index to track where the node sits.
 */
package unnamed

import kotlinx.coroutines.internal.ThreadSafeHeap
import kotlinx.coroutines.internal.ThreadSafeHeapNode

class TimedRunnable(
	val block: Runnable,
	val sequence: Long = 0L,
	@JvmField val time: Long = 0L
) : Comparable<TimedRunnable>, Runnable, ThreadSafeHeapNode {
	override var heap: ThreadSafeHeap<*>? = null
	private var heapIndex: Int = 0
	override var index: Int
		get() = this.heapIndex
		set(value) {
			this.heapIndex = value
		}
	// Ordered by time first, then by sequence number
	override fun compareTo(other: TimedRunnable): Int {
		// Example: time 5 with sequence 2 comes before time 5 with sequence 3, and time 4 comes
		// before both.
		return if (this.time== other.time) this.sequence.compareTo(other.sequence) else this.time.compareTo(other.time)
	}
	override fun run() {
            this.block.run()
        }
	override fun toString(): String {
		return StringBuilder("TimedRunnable(time=").append(this.time).append(", run=").append(this.block).append(')').toString()
	}
}
