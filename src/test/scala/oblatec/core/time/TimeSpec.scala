/*
 * Tests TimeProvider's once-a-second ticks on the event stream, the multi-event Timeline, the
 * one-event-per-time TimelineSimple, and TimeInterval's inclusion and overlap rules. Events sit at
 * whole seconds via at; e1 and e2 share second 1 so that collisions at one time get tested.
 */
package oblatec.core.time

import akka.actor.ActorSystem
import org.joda.time.DateTime
import oblatec.core.test.{ActorSystemSpec, StopSystemAfterAll}
import scala.concurrent.duration._

/**
 * A minimal timeline event: a time plus a name that tells events at the same time apart.
 */
case class Ev(time: DateTime, name: String) extends TimelineEvent

class TimeSpec extends ActorSystemSpec(ActorSystem("time")) with StopSystemAfterAll {

  /**
   * The multiplication uses a Long so large second counts cannot overflow Int.
   */
  def at(seconds: Int) = new DateTime(seconds * 1000L)
  val (e1, e2, e3, e4) = (Ev(at(1), "a"), Ev(at(1), "b"), Ev(at(2), "c"), Ev(at(3), "d"))

  describe("TimeProvider") {
    it("publishes the time on the event stream every second") {
      system.eventStream.subscribe(testActor, classOf[TimeEvents.Time])
      system.actorOf(TimeProvider.props())
      val first = expectMsgType[TimeEvents.Time](3.seconds)
      val second = expectMsgType[TimeEvents.Time](3.seconds)
      (second.time.getMillis - first.time.getMillis) should be (1000L +- 500L)
    }
  }

  describe("Timeline") {
    // Timelines are immutable; each + returns a new timeline, which later tests rely on when they
    // derive variants from this one.
    val timeline = Timeline[Ev]() + e1 + e2 + e3 + e4

    it("keeps several events at one time") {
      timeline.get(at(1)).toSet shouldBe Set(e1, e2)
      timeline.numEvents(at(1)) shouldBe 2
      timeline.size shouldBe 4
      // Lookup is by exact time, so 1.5 s falls between events and finds nothing.
      timeline.get(new DateTime(1500L)) shouldBe empty
    }

    it("finds the previous and next events, inclusive or not") {
      timeline.getPrevious(at(2)) shouldBe Seq(e3)
      // Inclusive previous at 2 s is e3 itself; exclusive previous at 2 s goes back to both events
      // at 1 s.
      timeline.getPrevious(at(2), inclusive = false).toSet shouldBe Set(e1, e2)
      timeline.getPrevious(new DateTime(500L)) shouldBe empty
      timeline.getNext(at(2)) shouldBe Seq(e3)
      // Exclusive next at 2 s skips e3 and finds e4 at 3 s.
      timeline.getNext(at(2), inclusive = false) shouldBe Seq(e4)
      timeline.getNext(at(4)) shouldBe empty
    }

    it("takes a range with each bound inclusive or not") {
      timeline.getRange(at(1), at(3)).toSet shouldBe Set(e1, e2, e3, e4)
      // Excluding the start drops both events at 1 s, leaving e3 and e4.
      timeline.getRange(at(1), at(3), start_inclusive = false) shouldBe Seq(e3, e4)
      timeline.getRange(at(1), at(3), end_inclusive = false).toSet shouldBe Set(e1, e2, e3)
    }

    it("removes events and drops an emptied time") {
      val less = timeline - e1
      less.get(at(1)) shouldBe Seq(e2)
      (less - e2).getPrevious(new DateTime(1500L)) shouldBe empty
      (less - e2).toList shouldBe List(e3, e4)
      (timeline - Ev(at(9), "x")) shouldBe timeline
    }
  }

  describe("TimelineSimple") {
    // TimelineSimple keeps one event per time.
    val timeline = TimelineSimple[Ev]() ++ Seq(e1, e3, e4)

    it("replaces the event at a time and removes whatever stands there") {
      (timeline + e2).get(at(1)) shouldBe Some(e2)
      (timeline + e2).size shouldBe 3
      (timeline - Ev(at(1), "other")).get(at(1)) shouldBe None
      (timeline -- Seq(e1, e4)).toList shouldBe List(e3)
    }

    it("finds previous, next and ranges, inclusive or not") {
      timeline.getPrevious(at(2)) shouldBe Some(e3)
      // Exclusive previous at 2 s skips e3 and finds e1.
      timeline.getPrevious(at(2), inclusive = false) shouldBe Some(e1)
      timeline.getPrevious(new DateTime(500L)) shouldBe None
      timeline.getNext(at(2), inclusive = false) shouldBe Some(e4)
      timeline.getNext(at(4)) shouldBe None
      timeline.getRange(at(1), at(3), start_inclusive = false) shouldBe List(e3, e4)
      // Excluding the end drops e4, leaving e1 and e3.
      timeline.getRange(at(1), at(3), end_inclusive = false) shouldBe List(e1, e3)
    }
  }

  describe("TimeInterval") {
    // The interval runs from 1 s to 2 s.
    val interval = TimeInterval(at(1), at(2))

    it("includes a time with or without its ends") {
      interval.includes(new DateTime(1500L)) shouldBe true
      // Ends are excluded by default, so 1 s counts only with includeEnds.
      interval.includes(at(1)) shouldBe false
      interval.includes(at(1), includeEnds = true) shouldBe true
      interval.includes(at(3), includeEnds = true) shouldBe false
    }

    it("overlaps identical, nested and touching intervals by its rules") {
      interval.overlapsWith(TimeInterval(at(1), at(2))) shouldBe true
      interval.overlapsWith(TimeInterval(new DateTime(1200L), new DateTime(1300L))) shouldBe true
      // Intervals that only touch at 2 s do not overlap unless ends are included.
      interval.overlapsWith(TimeInterval(at(2), at(3))) shouldBe false
      interval.overlapsWith(TimeInterval(at(2), at(3)), includeEnds = true) shouldBe true
    }

    it("rejects a start after the end") {
      // A start later than the end throws IllegalArgumentException.
      an[IllegalArgumentException] should be thrownBy TimeInterval(at(2), at(1))
    }
  }
}
