/*
 * Accepts telnet connections and starts one shell child per connection. The actor binds its socket
 * when constructed. For each connection it asks the shell manager for the command tree, then sends
 * the tree to itself so the shell is created inside its own message handling.
 */
package oblatec.core.cli

import akka.pattern.ask
import akka.actor._
import akka.io.{IO, Tcp}

import scala.util.{Success, Failure}

import java.net.InetSocketAddress

/* Telnet API
*  Listens on port, spawns a telnet shell actor for each connection
* */
class TelnetServer(
                    shellman: ActorRef,
                    listenPort: Int,
                    listenAddress: String
                  )
  extends Server(shellman)
    with ActorLogging {

  import context._
  import akka.io.Tcp._
  import Registry.CTree

  val sys = system
  val socketAddr = new InetSocketAddress(listenAddress, listenPort)

  // The Tcp manager replies to this actor, so Bound, CommandFailed and Connected all arrive in
  // receive.
  IO(Tcp) ! Bind(self, socketAddr)

  override def receive: Receive = {
    case TelnetServer.CreateTelnetShell(tree, remote, conn) =>
      log.debug("Spawn telnet shell")
      val shell = actorOf(TelnetShell.props(tree, remote, conn))
      shell ! Shell.Init(this.shellman)
    case Connected(remote, local) =>
      log.debug("Remote address {} connected", remote)
      import scala.concurrent.duration._
      import sys.dispatcher
      implicit val timeout: akka.util.Timeout = 5.seconds
      // sender() is only valid while the current message is being handled, so the connection actor
      // is stored before the future runs.
      val conn = sender()
      (shellman ? ShellManager.GetCommandTree).mapTo[CTree].onComplete {
        // The callback runs on a dispatcher thread, so it messages self instead of calling actorOf
        // directly.
        case Success(tree) => self ! TelnetServer.CreateTelnetShell(tree, remote, conn)
        case Failure(x) => log.error("Couldn't get command tree")
      }
    case x =>
      println("Got unhandled event: " + x)
  }

}

object TelnetServer {
  /**
   * With the defaults, it listens on port 2048 on all interfaces.
   */
  def props(shellman: ActorRef, listenPort: Int = 2048, listenAddress: String = "0.0.0.0") = {
    Props(new TelnetServer(shellman, listenPort, listenAddress))
  }

  case class CreateTelnetShell(tree: Registry.CTree, remote: InetSocketAddress, conn: ActorRef)

}
