// Stand-in for the host's id counter.
package fleet.util

import java.util.concurrent.atomic.AtomicLong

private val counter = AtomicLong()

fun nextLongValue() = counter.incrementAndGet()
