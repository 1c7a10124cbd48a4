package oblatec.core.time

import com.github.nscala_time.time.Imports._

import scala.collection.immutable.TreeMap

/**
 * Representation of timeline with simple (linear) relationship between events
 * containing no more than one event at one time.
 * @param timeline Immutable TreeMap with key of time and value of A
 * @tparam A TimelineEvent
 */
case class TimelineSimple[A <: TimelineEvent](private val timeline: TreeMap[DateTime, A] = TreeMap[DateTime, A]()) {

  /**
   * Optionally get element at specified time
   * @param time time
   * @return event at `time`
   */
  def get(time: DateTime): Option[A] = timeline.get(time)

  /**
   * Get previous event before (or at) specified time
   * @param time time
   * @param inclusive should specified time be inclusive (if event with specified time exists)
   * @return event preceding one at `time` or at `time` of `inclusive` (and it exists)
   */
  def getPrevious(time: DateTime, inclusive: Boolean = true): Option[A] = {
    // TreeMap.to includes its bound; stepping back 1 ms drops an event exactly at `time`, since
    // times have millisecond resolution.
    val offset = if (inclusive) 0 else 1
    val res = timeline.to(new DateTime(time.millis - offset))

    if (res.isEmpty)
      None
    else
      Some(res.last._2)
  }

  /**
   * Get next event after (or at) specified time
   * @param time time
   * @param inclusive should specified time be inclusive (if event with specified time exists)
   * @return event following one at `time` or at `time` if `inclusive` (and it exists)
   */
  def getNext(time: DateTime, inclusive: Boolean = true): Option[A] = {
    // from includes its bound, so adding 1 ms skips an event exactly at `time`.
    val offset = if (inclusive) 0 else 1
    val res = timeline.from(new DateTime(time.millis + offset))

    if (res.isEmpty)
      None
    else
      Some(res.head._2)
  }

  /**
   * Get range of events between start and end
   * @param start start
   * @param end end
   * @return a range of events from `start` to `end`
   */
  def getRange(start: DateTime,
               end: DateTime,
               start_inclusive: Boolean = true,
               end_inclusive: Boolean = true): List[A] = {
    val start_offset = if (start_inclusive) 0 else 1
    // range excludes its upper bound, so an inclusive end adds 1 ms. For example, start
    // 10:00:00.000 exclusive and end 10:00:05.000 inclusive query [10:00:00.001, 10:00:05.001).
    val end_offset = if (end_inclusive) 1 else 0
    val res = timeline.range(new DateTime(start.millis + start_offset), new DateTime(end.millis + end_offset))

    if (res.isEmpty)
      Nil
    else
      res.toList.map(_._2)
  }

  /**
   * Add `event` to this timeline
   * @param event event of type A
   * @return new instance of this Timeline together with new `event`
   */
  def add(event: A): TimelineSimple[A] =
    // An existing event at the same time is replaced, keeping at most one event per time.
    TimelineSimple[A](timeline + (event.time -> event))

  /**
   * Add `event` to this timeline
   * @param event event of type A
   * @return new instance of this Timeline together with new `event`
   */
  def +(event: A): TimelineSimple[A] = add(event)

  /**
   * Add `events` to this timeline
   * @param events events of type A
   * @return new instance of Timeline together with new `events`
   */
  def add(events: Iterable[A]): TimelineSimple[A] =
    // Among events sharing a time, the last one iterated wins, and it also replaces any existing
    // event at that time.
    TimelineSimple[A](timeline ++ events.map(ev ⇒ ev.time -> ev))

  /**
   * Add `events` to this timeline
   * @param events events of type A
   * @return new instance of Timeline together with new `events`
   */
  def ++(events: Iterable[A]): TimelineSimple[A] = add(events)

  /**
   * Remove `event` from this timeline
   * @param event event of type A
   * @return new instance of Timeline without `event`
   */
  def remove(event: A): TimelineSimple[A] =
    // Removes whatever event sits at event.time, even a different one; does nothing if there is
    // none.
    TimelineSimple[A](timeline - event.time)

  /**
   * Remove `event` from this timeline
   * @param event event of type A
   * @return new instance of Timeline without `event`
   */
  def -(event: A): TimelineSimple[A] = remove(event)

  /**
   * Remove `events` from this timeline
   * @param events events of type A
   * @return new instance of Timeline without `events`
   */
  def remove(events: Iterable[A]): TimelineSimple[A] =
    // Times with no event are ignored.
    TimelineSimple[A](timeline -- events.map(_.time))

  /**
   * Remove `events` from this timeline
   * @param events events of type A
   * @return new instance of Timeline without `events`
   */
  def --(events: Iterable[A]): TimelineSimple[A] = remove(events)

  /**
   * Get timeline as list
   * @return timeline as list
   */
  def toList: List[A] = timeline.toList.map(_._2)

  /**
   * Number of events on timeline
   * @return size of timeline
   */
  def size: Int = timeline.size
}
