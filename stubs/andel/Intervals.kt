// Stand-in for the host editor's interval collection of markup.
package andel.intervals

class Interval<K, out T>(val id: Long, val from: K, val to: K, val greedyLeft: Boolean, val greedyRight: Boolean, val data: T)

class Intervals<K : Comparable<K>, out T>(private val list: List<Interval<K, T>>) {
  /** The intervals that overlap [from, to]; an offset inside [start, end) hits. */
  fun query(from: K, to: K) = list.filter { it.from <= to && from < it.to }

  companion object {
    fun <K : Comparable<K>, T> fromIntervals(list: List<Interval<K, T>>) = Intervals(list)
  }
}
