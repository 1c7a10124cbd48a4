/*
 * Shell over a command tree, with a child ConsoleTerminal actor.
 */
package oblatec.core.cli

import Registry._

class ConsoleShell(tree: CTree) extends Shell(tree) {

  val term = context.actorOf(ConsoleTerminal.props)
}
