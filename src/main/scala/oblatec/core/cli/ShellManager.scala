/*
 * Actor that keeps a registry of command handlers. The registry is filled from
 * RegisterCommandHandler events on the system event stream, and the actor answers requests for the
 * command tree and the welcome message. Each registered handler is watched, so its death removes
 * it again. A scheduled Tick, first after one second and then every ten seconds, publishes Alive
 * on the event stream.
 */
package oblatec.core.cli

import akka.actor.Actor
import akka.actor.ActorRef
import akka.actor.ActorLogging
import akka.actor.Cancellable
import akka.actor.{ Terminated, Props }
import scala.concurrent.duration._

object ShellManager {
  def props(message: String) = Props(new ShellManager(message))

  case class RegisterCommandHandler(path: String, handler: ActorRef, desc: String)
  case object GetCommandTree
  case object GetWelcomeMessage
  case class WelcomeMessage(message: String)
  case class Alive()
  case object Tick
}

class ShellManager(message: String) extends Actor with ActorLogging {
  import ShellManager._

  val registry = Registry()
  val sys = context.system

  val tickSubscription: Cancellable = sys.scheduler.schedule(1 second, 10 seconds, self, Tick)(sys.dispatcher, self)
  /**
   * Cancelling here stops Ticks from being sent after the actor stops.
   */
  override def postStop(): Unit = tickSubscription.cancel()
  //subscribe to command handler registrations
  sys.eventStream.subscribe(self, classOf[RegisterCommandHandler])

  def registerShell(shell: ActorRef): Unit = {

  }

  def receive = {
    case Tick => {
      sys.eventStream.publish(Alive())
    }

    case RegisterCommandHandler(path, handler, desc) => {
      log.debug("Register CMD {}, handler={}", path, handler)
      registry.add(path, handler, desc)
      context.watch(handler)
    }

    case GetWelcomeMessage => {
      sender ! WelcomeMessage(message)
    }

    case GetCommandTree => {
      sender ! registry.tree
    }

    // This arrives only because registration watched the handler; removal goes by actor reference.
    case Terminated(actor) => {
      log.debug(s"$actor died; remove from registry")
      registry.remove(actor)
    }
  }
}
