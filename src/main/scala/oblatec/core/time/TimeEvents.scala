/*
 * Event types wrapping joda DateTime values: a single moment, and an adjustment from an old time
 * to a new one.
 */
package oblatec.core.time

// events
object TimeEvents {
  case class Time(time: org.joda.time.DateTime)
  object Time {
    def now =  Time(org.joda.time.DateTime.now())
    def apply(v: Int) = new Time(new org.joda.time.DateTime(v))
  }
  case class TimeAdjusted(old_time: org.joda.time.DateTime, time: org.joda.time.DateTime)
}
