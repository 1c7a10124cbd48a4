/*
 * Renders a Command for scalaz Show as "C: " followed by its name.
 */
package oblatec.core.cli

import scalaz._

class CommandShow extends Show[Command] {
    override def show(f: Command): Cord = s"C: ${f.name}"
}
