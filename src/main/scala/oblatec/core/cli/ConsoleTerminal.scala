package oblatec.core.cli

import akka.actor.Props

object ConsoleTerminal {
  def props() = { Props(new ConsoleTerminal()) }
}

class ConsoleTerminal extends Terminal {

  override def receive = {
    // swallow anything the base terminal does not handle
    val receiver: Receive = {

      case _ => {}
    }

    // Base cases are tried first; the catch-all only gets leftovers, so nothing reaches unhandled.
    super.receive orElse receiver
  }
}
