/*
 * Actor that ticks itself once a second and, on each tick, logs the current time and publishes a
 * new time event to the system event stream.
 */
package oblatec.core.time

import akka.actor.{Actor, Props}
import akka.event.Logging

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

object TimeProvider {
  def props(): Props = Props(new TimeProvider)
}

class TimeProvider extends Actor {
  val log = Logging(context.system, this)

  implicit val ec: ExecutionContext = context.system.dispatcher
  val tickSubscription = context.system.scheduler.schedule(1.seconds, 1.seconds, self, "tick")
  /**
   * Stops the repeating schedule when the actor stops.
   */
  override def postStop(): Unit = tickSubscription.cancel()

  override def receive: Receive = {
    case "tick" =>
      val ts = TimeEvents.Time.now
      log.debug(s"Time: ${ts.time}")
      context.system.eventStream.publish(TimeEvents.Time.now)
  }
}
