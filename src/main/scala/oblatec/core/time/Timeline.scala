/*
 * Keeps events grouped by exact time in a sorted map, one EventContainer per DateTime holding a
 * set of events. Updates return new timelines and containers instead of changing the old ones.
 * Queries read one time, the nearest group before or after a time, or a range, and flatten the
 * groups into time order.
 */
package oblatec.core.time

import scala.collection.immutable.{TreeMap}
import com.github.nscala_time.time.Imports._

case class EventContainer[A <: TimelineEvent](time: org.joda.time.DateTime, items: Set[A] = Set()) extends Ordered [EventContainer[A]]{
  // containers are ordered by their time
  override def compare(that: EventContainer[A]): Int = this.time compare that.time

  def add(item: A) = copy(items = this.items + item)
  // shorthand  +
  def +(item: A) = add(item)

  def remove(item: A) = copy(items = this.items - item)
  // shorthand -
  def -(item: A) = remove(item)

  def toList: List[A] = items.toList
  def toSet: Set[A] = items

  def isEmpty = items.isEmpty
  def size = items.size
}

object EventContainer {
  def apply[A <: TimelineEvent](event: A): EventContainer[A] = EventContainer(event.time, Set[A](event))
}

/*
  Timeline behaves as persistent collection.
  All update operations (add, remove) produce new timelines.
 */
case class Timeline[A <: TimelineEvent](
      timeline: TreeMap[org.joda.time.DateTime, EventContainer[A]] =
                  TreeMap[org.joda.time.DateTime, EventContainer[A]]()) {

  def get(time: DateTime): Seq[A] = {
    val ec = timeline.get(time)
    ec match {
      case Some(ec) => ec.toList
      case _ => Seq[A]()
    }
  }

  /**
   * timeline.to includes its bound, so the exclusive case searches up to time minus 1 ms; with
   * groups at 100 and 200, time 200 yields the 200 group when inclusive and the 100 group when
   * exclusive.
   */
  def getPrevious(time: DateTime, inclusive: Boolean = true): Seq[A] = {
    val offset = if(inclusive) 0 else 1
    val res = timeline.to(new DateTime(time.millis - offset))
    if(res.isEmpty)
      Seq[A]()
    else
      res.last._2.toList
  }

  /**
   * from includes its bound, so adding 1 ms skips a group exactly at time; the earliest remaining
   * group wins.
   */
  def getNext(time: DateTime, inclusive: Boolean = true): Seq[A] = {
    val offset = if(inclusive) 0 else 1
    val res = timeline.from(new DateTime(time.millis + offset))
    if(res.isEmpty)
      Seq[A]()
    else
      res.head._2.toList
  }

  def getRange(start: DateTime, end: DateTime,
               start_inclusive: Boolean = true, end_inclusive: Boolean = true): Seq[A] = {
    // range excludes its upper key, so an inclusive end adds 1 ms; start 100 and end 200, both
    // inclusive, search from 100 up to but not including 201.
    val start_offset = if(start_inclusive) 0 else 1
    val end_offset = if(end_inclusive) 1 else 0
    val res = timeline.range(new DateTime(start.millis + start_offset), new DateTime(end.millis + end_offset))
    if(res.isEmpty)
      Seq[A]()
    else
      res.toList.flatMap( x => x._2.toList )
  }

  /**
   * Joins the existing group at the event's time or starts a new one; the map entry is replaced.
   */
  def add(event: A): Timeline[A] =
    timeline.get(event.time) match {
      case Some(ec) =>
        new Timeline[A](timeline + (event.time -> ec.add(event)))
      case _ =>
        new Timeline[A](timeline + (event.time -> EventContainer[A](event)))
  }
  // shorthand +
  def +(event: A): Timeline[A] = add(event)

  /**
   * An emptied container is dropped so no empty groups remain; a time with no group returns this
   * same timeline.
   */
  def remove(event: A): Timeline[A] =
    timeline.get(event.time) match {
      case Some(ec) => {
        val updatedEc = ec.remove(event)
        if(updatedEc.isEmpty)
          new Timeline[A](timeline - ec.time)
        else
          new Timeline[A](timeline + (updatedEc.time -> updatedEc))
      }
      case _ => {
        this
      }
    }
  // shorthand -
  def -(event: A): Timeline[A] = remove(event)

  def toList: List[A] = timeline.toList.flatMap( x => x._2.toList )

  /**
   * Counts events, not distinct times.
   */
  def size: Int = timeline.foldLeft(0)((l, r) => l + r._2.size)
  def numEvents(time: DateTime): Int =
    timeline.get(time) match {
      case Some(ec) => ec.size
      case _ => 0
    }
}

object Timeline {
  def apply[A <: TimelineEvent](): Timeline[A] = {
    val tm = TreeMap[org.joda.time.DateTime, EventContainer[A]]()
    new Timeline[A](tm)
  }
}
