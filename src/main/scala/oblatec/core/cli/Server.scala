/*
 * Abstract actor base holding the shellman reference, with no behaviour declared.
 */
package oblatec.core.cli

import akka.actor.ActorRef
import akka.actor.Actor

abstract class Server(shellman: ActorRef) extends Actor {

}
