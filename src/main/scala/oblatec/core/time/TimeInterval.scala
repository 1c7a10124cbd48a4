/*
 * Holds a span between two DateTimes, tests whether a point lies inside it, and tests overlap
 * between spans, with includeEnds choosing closed or open bounds.
 */
package oblatec.core.time

import com.github.nscala_time.time.Imports._

/**
 * Interval of time described by two [[org.joda.time.DateTime]]
 * @param start start
 * @param end end
 */
case class TimeInterval(start: DateTime, end: DateTime) {
  require(start <= end)

  def includes(time: DateTime, includeEnds: Boolean = false): Boolean =
    if (includeEnds)
      (time >= start && time <= end)
    else
      (time > start && time < end)

  def overlapsWith(other: TimeInterval, includeEnds: Boolean = false): Boolean =
    // Equal spans overlap even with open bounds, e.g. two zero-length spans at one instant.
    if ((other.start == start) && (other.end == end))
      true
    else if (
      !this.includes(other.start, includeEnds) &&
        !this.includes(other.end, includeEnds) &&
        !other.includes(this.start, includeEnds) &&
        !other.includes(this.end, includeEnds)
    )
      false
    else
      true
}
