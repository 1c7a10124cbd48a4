/*
 * Runs one telnet session: it creates a terminal child for the connection and stops when that
 * terminal stops.
 */
package oblatec.core.cli

import akka.actor._
import akka.io.Tcp

import java.net.InetSocketAddress

class TelnetShell(
                   tree: Registry.CTree,
                   address: InetSocketAddress,
                   connection: ActorRef
                 )
  extends Shell(tree) {

  val term = context.actorOf(TelnetTerminal.props(address, connection))
  // Watching the terminal produces the Terminated message handled in receive.
  context.watch(term)

  log.debug("Started Telnet shell")
  // The terminal, not the shell, now gets the connection's data, and a peer half-close does not
  // close the write side.
  connection ! Tcp.Register(term, keepOpenOnPeerClosed = true)
  term ! Terminal.SetPrompt("pathman>")

  override def exit(): Unit = {
    context.stop(self)
  }

  override def receive = super.receive orElse {
    case i @ Shell.Init =>
      term forward i
    case t: Terminated =>
      log.debug("Terminal died, kill shell")
      context.stop(self)
    // Any other message is dropped silently.
    case _ =>
  }

}

object TelnetShell {
  def props(tree: Registry.CTree, address: InetSocketAddress, connection: ActorRef) = {
    Props(new TelnetShell(tree, address, connection))
  }
}
